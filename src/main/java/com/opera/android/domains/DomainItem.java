package com.opera.android.domains;

/**
 * A well-known domain name and its popularity weight, as listed in the domains resource.
 */
public class DomainItem {
    private final String text;
    private final int weight;

    public DomainItem(String text, int weight) {
        this.text = text;
        this.weight = weight;
    }

    public String getText() {
        return text;
    }

    public int getWeight() {
        return weight;
    }
}
