/*
 * Copies the template's name, keyword and text and adds the two names; the text is kept exactly as
 * given, not filled in.
 */
package com.dormeren.android;

/**
 * A template signed for one person: the template with the first and last name that fill its
 * fields. HancockApp keeps it as a file in the signed contracts folder.
 */
public class SignedContract extends Template {

    /**
     * Written as the first two lines of the contract file.
     */
    private final String firstName;
    private final String lastName;

    public SignedContract(Template template, String firstName, String lastName) {
        super(template.getName(), template.getKeyword(), template.getText());
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
