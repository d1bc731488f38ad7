package com.valvirix.sactin.NoticeNew;

/**
 * A notice as the server sends it, and the one being written. datetime and created_at are
 * "yyyy-MM-dd HH:mm:ss"; description is Quill Delta JSON; attachment_link is a JSON array of
 * attachment URLs.
 */
public class NewNoticeModel {

    private int id;
    private String title;
    private String description;
    private String datetime;
    private String created_at;
    private String updated_at;
    private String attachment_link;
    private String permission_level;
    private String recipients;
    private String created_by;

    public NewNoticeModel(int id, String title, String description, String datetime, String created_at,
                          String updated_at, String attachment_link, String permission_level,
                          String recipients, String created_by) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.datetime = datetime;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.attachment_link = attachment_link;
        this.permission_level = permission_level;
        this.recipients = recipients;
        this.created_by = created_by;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getAttachment_link() {
        return attachment_link;
    }
}
