/*
 * Keeps templates and signed contracts as text files in two folders on external storage, and
 * converts between those files and Template and SignedContract objects. getTemplates reads the
 * templates, in file-name order, each time it is called. A signed contract is written once to a
 * new file and read back with loadSignedContract. The account holder's name comes from the default
 * preferences that Login fills.
 */
package com.dormeren.android;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application: the folders on external storage where templates and signed contracts are kept.
 * A template file is plain text: the first line its name, the second its keyword, the rest its
 * text. A signed contract file is the first name and the last name, one a line, then its template.
 */
public class HancockApp extends Application {

    /** A folder under com/hancockapp/android on external storage, as TemplateImporter's templates. */
    private String getDirName(String name, boolean create) throws IOException {
        File rootPath = Environment.getExternalStorageDirectory();
        // For the name "templates" this gives <external storage>/com/hancockapp/android/templates.
        // It is built on the canonical path, which can throw IOException.
        File dir = new File(rootPath.getCanonicalPath() + File.separator + "com" + File.separator + "hancockapp"
                + File.separator + "android" + File.separator + name);
        if (create) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    public String getSignedContractsDirName(boolean create) throws IOException {
        return getDirName("signed_contracts", create);
    }

    /** The signed contracts folder's files, ordered by name, so by the time each was made. */
    public List<File> getSignedContractFiles() throws IOException {
        return getFiles(getSignedContractsDirName(false));
    }

    public List<Template> getTemplates() throws IOException {
        List<Template> templates = new ArrayList<Template>();
        // One unreadable or malformed template file throws out of the loop, so no list is returned
        // at all.
        for (File file : getFiles(getDirName("templates", false))) {
            templates.add(loadTemplate(readLines(file)));
        }
        return templates;
    }

    /**
     * The lines ["Lease", "LEASE", "a", "b"] give the name Lease, the keyword LEASE and the text
     * "a\nb\n"; every text line gets its own newline, the last one included.
     */
    public Template loadTemplate(List<String> lines) throws IOException {
        if (lines.size() < 2) {
            throw new IOException("A template needs a name and a keyword.");
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines.subList(2, lines.size())) {
            text.append(line).append('\n');
        }
        return new Template(lines.get(0), lines.get(1), text.toString());
    }

    public SignedContract loadSignedContract(File file) throws IOException {
        List<String> lines = readLines(file);
        if (lines.size() < 2) {
            throw new IOException("Not a signed contract: " + file.getName());
        }
        // The first two lines are the names, and the rest is laid out like a template file, so
        // loadTemplate reads it unchanged.
        return new SignedContract(loadTemplate(lines.subList(2, lines.size())), lines.get(0), lines.get(1));
    }

    /** Writes the contract as a new file named by the current time, and returns that file. */
    public File saveSignedContract(SignedContract contract) throws IOException {
        // The file name is System.currentTimeMillis() followed by ".contract". Only this method
        // creates the folder when it is missing; the readers never do.
        File file = new File(getSignedContractsDirName(true), System.currentTimeMillis() + ".contract");
        // Written in the order loadSignedContract reads. A text of "a\nb\n" written last reads
        // back as the lines a and b, which loadTemplate turns into "a\nb\n" again.
        String contents = contract.getFirstName() + "\n" + contract.getLastName() + "\n" + contract.getName() + "\n"
                + contract.getKeyword() + "\n" + contract.getText();
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public String getAccountHolderName() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(Login.USER_NAME, "");
    }

    private static List<File> getFiles(String dirName) {
        File[] files = new File(dirName).listFiles();
        // listFiles gives null when the folder does not exist, as before the first save, and an
        // empty list is returned instead.
        if (files == null) {
            return new ArrayList<File>();
        }
        Arrays.sort(files);
        return new ArrayList<File>(Arrays.asList(files));
    }

    private static List<String> readLines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }
}
