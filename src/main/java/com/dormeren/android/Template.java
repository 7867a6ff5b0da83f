/*
 * An immutable value of three strings with getters. HancockApp reads it from a file whose first
 * line is the name, second line the keyword and remaining lines the text.
 */
package com.dormeren.android;

/**
 * A contract template: its name, the keyword that titles what is made from it, and its text,
 * in which fields such as {{first_name}} stand to be filled in.
 */
public class Template {

    private final String name;
    private final String keyword;
    private final String text;

    public Template(String name, String keyword, String text) {
        this.name = name;
        this.keyword = keyword;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getText() {
        return text;
    }
}
