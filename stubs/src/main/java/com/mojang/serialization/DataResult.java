// Part of the Minecraft/Fabric stand-in (stubs/): DataFixerUpper result of encoding/decoding (value or error).
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    /**
     * Takes the message itself, where the library's DataResult.error takes a Supplier of it.
     */
    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }

    @Override public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error + "']"; }
}
