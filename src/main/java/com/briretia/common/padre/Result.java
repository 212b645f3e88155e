package com.briretia.common.padre;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * One result of a query processor result packet.
 */
public class Result {

    /** Format of the date field of a result */
    public static final DateFormat PADRE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private final Integer rank;
    private final Integer score;
    private final String title;
    private final String collection;
    private final Integer component;
    private final String liveUrl;
    private final String summary;
    private final String cacheUrl;
    private final Date date;
    private final Integer fileSize;
    private final String fileType;
    private final Integer tier;
    private final Integer documentNumber;
    private final Map<String, String> metaData;

    public Result(Integer rank, Integer score, String title, String collection, Integer component,
            String liveUrl, String summary, String cacheUrl, Date date, Integer fileSize,
            String fileType, Integer tier, Integer documentNumber, Map<String, String> metaData) {
        this.rank = rank;
        this.score = score;
        this.title = title;
        this.collection = collection;
        this.component = component;
        this.liveUrl = liveUrl;
        this.summary = summary;
        this.cacheUrl = cacheUrl;
        this.date = date;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.tier = tier;
        this.documentNumber = documentNumber;
        this.metaData = metaData;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public String getCollection() {
        return collection;
    }

    public Integer getComponent() {
        return component;
    }

    public String getLiveUrl() {
        return liveUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getCacheUrl() {
        return cacheUrl;
    }

    public Date getDate() {
        return date;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public Integer getTier() {
        return tier;
    }

    public Integer getDocumentNumber() {
        return documentNumber;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }
}
