package com.xway.app;

import java.util.ArrayList;
import java.util.List;

/** The files of an update batch, as the update server describes them. */
public final class DownloadItems {
    public static class Item {
        public final int id;
        public final String name;
        final int type;
        final String path;
        final long size;
        final String digest;
        final List<DownloadParts.Part> parts = new ArrayList<>();

        Item(int id, String name, int type, String path, long size, String digest) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.path = path;
            this.size = size;
            this.digest = digest;
        }
    }

    /**
     * An item that the server lists without any source: the server already knows that it cannot
     * deliver it, so its failure sends no report.
     */
    public static class ExemptItem extends Item {
        ExemptItem(int id, String name, int type, String path, long size, String digest) {
            super(id, name, type, path, size, digest);
        }
    }

    /**
     * Reads the fields of the server's reply: per item id|name|type|path|size|digest|count, then
     * count pairs of part id|address. Malformed fields throw.
     */
    static List<Item> parse(String[] fields) {
        List<Item> items = new ArrayList<>();
        int i = 0;
        // Each item takes 7 + 2×count fields: an item with two parts uses 11. An empty array gives
        // an empty list. Too few fields or a non-number throws.
        while (i < fields.length) {
            int id = Integer.parseInt(fields[i]);
            int type = Integer.parseInt(fields[i + 2]);
            long size = Long.parseLong(fields[i + 4]);
            int count = Integer.parseInt(fields[i + 6]);
            // A count of 0 marks the item exempt, and it has no parts to try.
            Item item = count == 0
                    ? new ExemptItem(id, fields[i + 1], type, fields[i + 3], size, fields[i + 5])
                    : new Item(id, fields[i + 1], type, fields[i + 3], size, fields[i + 5]);
            i += 7;
            for (int k = 0; k < count; k++, i += 2) {
                item.parts.add(new DownloadParts.Part(Integer.parseInt(fields[i]), fields[i + 1]));
            }
            items.add(item);
        }
        return items;
    }
}
