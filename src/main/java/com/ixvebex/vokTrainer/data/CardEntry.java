/*
 * Holds one product as plain text fields, all Strings. Entries are filled from the catalog by
 * VocabTest.readProductInfo or from product.json by MainActivity.reloadProducts.
 */
package com.ixvebex.vokTrainer.data;

/**
 * One product of the catalog or of the installed sets.
 */
public class CardEntry {
    public String appVersion, bandId, cardCount, category, demo, groupName, imageUrl, infinitiveCount, language,
            languageIconUrl, lineName, packageType, packageTypeVersion, productId, productVersion, sizeInBytes,
            sortOrder, title;
}
