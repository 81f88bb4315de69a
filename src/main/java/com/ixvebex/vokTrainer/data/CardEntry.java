package com.ixvebex.vokTrainer.data;

/**
 * One product of the catalog or of the installed sets.
 */
public class CardEntry {
    // TODO([catalog]) join the names VocabTest writes with the names the screens read
    public String appVersion, bandId, cardCount, cardsCount, category, demo, demoFlag, groupIdentifier,
            groupName, groupSortIndex, imageUrl, infinitiveCount, itemCount, language, languageDescription,
            languageIconUrl, lineName, packageType, packageTypeVersion, primaryTargetLocale, productId,
            productImage, productName, productType, productVersion, sizeInBytes, sortOrder, styleFlag, title;
}
