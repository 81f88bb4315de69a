/*
 * Keeps a set of SKU strings in a TreeParser tree, with one root child per record and an sku child
 * holding the string. Lookups scan the records in order, addSku avoids duplicates and removeSku
 * drops the matching root child. toCsv serialises the records as a JSON array, passes it through
 * ProductStarterView.encryptPayload and prefixes a marker. loadCsv reverses these steps, but only
 * for text that starts with that marker.
 */
package com.ixvebex.vokTrainer.data;

import android.util.JsonWriter;

import com.ixvebex.vokTrainer.Views.ProductStarterView;

import java.io.StringWriter;

public class SkuCatalog {

    private TreeParser store = new TreeParser();

    /**
     * Returns the sku child of record index, not the record itself.
     */
    private TreeNode findRecord(int index) {
        String sel = FormatUtils.format("[%d]/sku", index);
        return store.findNode(sel, null);
    }

    private int recordCount() {
        // Clamps a negative child count to zero.
        return store.getRootChildCount() <= 0 ? 0 : store.getRootChildCount();
    }

    /**
     * Null or empty strings are never stored, so they report -1 without scanning.
     */
    private int indexOfSku(String s) {
        if (s == null || s.isEmpty())
            return -1;
        int count = recordCount();
        for (int i = 0; i < count; i++) {
            TreeNode rec = findRecord(i);
            if (rec != null && rec.value != null && rec.value.equals(s))
                return i;
        }
        return -1;
    }

    public int size() {
        return recordCount();
    }

    public String skuAt(int i) {
        String result = null;
        int count = recordCount();
        if (i >= 0 && i < count) {
            TreeNode rec = findRecord(i);
            if (rec != null && rec.value != null)
                result = rec.value;
        }
        return result;
    }

    public boolean containsSku(String s) {
        return (indexOfSku(s) >= 0);
    }

    /**
     * The payload is JSON: two records give [{"sku":"a"},{"sku":"b"}] before encryption. Records
     * lacking an sku child are skipped, and when no record is written or writing throws, the
     * result is null.
     */
    public String toCsv() {
        String result = null;
        int validCount = 0;
        try {
            StringWriter sw = new StringWriter();
            JsonWriter jw = new JsonWriter(sw);
            try {
                jw.beginArray();
                int count = recordCount();
                for (int i = 0; i < count; i++) {
                    TreeNode rec = findRecord(i);
                    if (rec == null) continue;
                    validCount++;
                    jw.beginObject();
                    jw.name("sku").value(rec.value);
                    jw.endObject();
                }
                jw.endArray();
                sw.flush();
                result = sw.getBuffer().toString();
            } finally {
                jw.close();
            }
        } catch (Exception e) {
            result = null;
        }
        if (validCount == 0)
            result = null;
        if (result != null) {
            result = "csv.encoded" + ProductStarterView.encryptPayload(result);
        }
        return result;
    }

    /**
     * Returns false only for null or empty input; an existing sku counts as success without adding
     * a second copy.
     */
    public boolean addSku(String s) {
        if (s == null || s.isEmpty())
            return false;
        if (containsSku(s))
            return true;
        TreeNode rec = store.addNode(null, "object", "", 0);
        if (rec != null)
            store.addNode(rec, "sku", s, 0);
        return true;
    }

    public void removeSku(String s) {
        int idx = indexOfSku(s);
        if (idx < 0)
            return;
        // Failures while removing are ignored.
        try {
            store.removeNode(store.root.children.get(idx));
        } catch (Exception e) {
        }
    }

    public void loadCsv(String s) {
        // The marker must be at position 0; any other input, or a payload that decrypts to null,
        // leaves the store unchanged.
        if (s == null || s.indexOf("csv.encoded") != 0)
            return;
        String json = ProductStarterView.decryptPayload(s.substring("csv.encoded".length()));
        if (json != null)
            store.loadJsonString(json, true);
    }
}
