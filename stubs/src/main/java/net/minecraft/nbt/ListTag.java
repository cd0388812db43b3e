// Part of the Minecraft/Fabric stand-in (stubs/): an NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    public Optional<String> getString(int i) {
        return i >= 0 && i < size() && list.get(i) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(int i) {
        return i >= 0 && i < size() && list.get(i) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.add(t.copy());
        return c;
    }

    /**
     * ArrayList.toString puts a space after each comma; Minecraft's SNBT list text has none.
     */
    @Override public String toString() { return list.toString(); }
}
