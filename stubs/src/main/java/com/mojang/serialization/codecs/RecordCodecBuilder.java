// Part of the Minecraft/Fabric stand-in (stubs/): DataFixerUpper RecordCodecBuilder (record codecs from named fields).
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;

/** One field of record O (its MapCodec and getter); a built record has getter = identity. */
public final class RecordCodecBuilder<O, F> {
    final Function<O, F> getter;
    final MapCodec<F> codec;

    public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        MapCodec<O> map = builder.apply(new Instance<>()).codec;
        return new Codec<>() {
            @Override public JsonElement toJson(O value) {
                JsonObject o = new JsonObject();
                map.encode(value, o);
                return o;
            }
            @Override public O fromJson(JsonElement json) { return map.decode(json.getAsJsonObject()); }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> make) {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<O>() {
            @Override public void encode(O value, JsonObject into) {
                for (RecordCodecBuilder f : fields) f.codec.encode(f.getter.apply(value), into);
            }
            @Override public O decode(JsonObject from) {
                Object[] args = new Object[fields.size()];
                for (int i = 0; i < args.length; i++) args[i] = fields.get(i).codec.decode(from);
                return make.apply(args);
            }
        });
    }

    /**
     * Offers group only for four and for sixteen fields, whereas the library's Instance has an
     * overload for every count from one to sixteen.
     */
    public static final class Instance<O> {
        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }
        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> P16<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10, RecordCodecBuilder<O, F11> f11, RecordCodecBuilder<O, F12> f12, RecordCodecBuilder<O, F13> f13, RecordCodecBuilder<O, F14> f14, RecordCodecBuilder<O, F15> f15, RecordCodecBuilder<O, F16> f16) {
            return new P16<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16));
        }
    }

    public record P4<O, F1, F2, F3, F4>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> function) {
            return build(fields, a -> function.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3]));
        }
    }

    @FunctionalInterface
    public interface Function4<F1, F2, F3, F4, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4);
    }

    public record P16<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function16<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16, O> function) {
            return build(fields, a -> function.apply((F1) a[0], (F2) a[1], (F3) a[2], (F4) a[3], (F5) a[4], (F6) a[5], (F7) a[6], (F8) a[7], (F9) a[8], (F10) a[9], (F11) a[10], (F12) a[11], (F13) a[12], (F14) a[13], (F15) a[14], (F16) a[15]));
        }
    }

    @FunctionalInterface
    public interface Function16<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16, R> {
        R apply(F1 f1, F2 f2, F3 f3, F4 f4, F5 f5, F6 f6, F7 f7, F8 f8, F9 f9, F10 f10, F11 f11, F12 f12, F13 f13, F14 f14, F15 f15, F16 f16);
    }
}
