/*
 * Holds one selectable document entry, on top of what the parent Doc holds: a local File or a
 * remote docUrl, a file name, a photo description, a date string and two flags. Every setter
 * returns this, so an entry can be built in one chained expression. Every field starts as null or
 * false until it is set.
 */
package com.talrifen.model;

import java.io.File;

public class DocChooseModel extends Doc {
    private String photoDescription = null;
    private String fileName = null;
    /**
     * Nothing ties file and docUrl together. Both, either or neither may be set, so callers must
     * check each one.
     */
    private File file = null;
    private String docUrl = null;
    private boolean docFromService = false;
    /**
     * The getter is isDocumentData and the setter is setDocumentData, following the bean naming
     * for boolean properties.
     */
    private boolean isDocumentData = false;
    private String itemDate = null;


    public String getDocUrl() {
        return docUrl;
    }

    public DocChooseModel setDocUrl(String docUrl) {
        this.docUrl = docUrl;
        return this;
    }

    public boolean isDocumentData() {
        return isDocumentData;
    }

    public DocChooseModel setDocumentData(boolean documentData) {
        isDocumentData = documentData;
        return this;
    }

    public String getItemDate() {
        return itemDate;
    }

    public DocChooseModel setItemDate(String itemDate) {
        this.itemDate = itemDate;
        return this;
    }

    public boolean isDocFromService() {
        return docFromService;
    }

    public DocChooseModel setDocFromService(boolean docFromService) {
        this.docFromService = docFromService;
        return this;
    }

    public File getFile() {
        return file;
    }

    public DocChooseModel setFile(File file) {
        this.file = file;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public DocChooseModel setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getPhotoDescription() {
        return photoDescription;
    }

    public DocChooseModel setPhotoDescription(String photoDescription) {
        this.photoDescription = photoDescription;
        return this;
    }



}
