/*
 * Maps a user's JSON record onto profile fields, a bookstore link, reading totals and timestamps,
 * with the JSON key names given by SerializedName. Equality requires a matching id, userId and
 * nickName, and hashCode mixes the same three fields so that equal users hash alike. isLogined
 * decides login status from the account type alone, compared after lowercasing.
 */
package com.elvimex.playbook.model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    private int id;
    @SerializedName("bookstore")
    private String bookStore;
    @SerializedName("bookstore_owner")
    private int bookStoreOwner;
    @SerializedName("headimgurl")
    private String headImgUrl;
    @SerializedName("nickname")
    private String nickName;
    @SerializedName("book_num")
    private int bookNum;
    @SerializedName("read_num")
    private int readNum;
    @SerializedName("read_time")
    private int readTime;

    public int getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    @SerializedName("created_at")
    private int createdAt;

    public int getBoundAt() {
        return boundAt;
    }

    public void setBoundAt(int boundAt) {
        this.boundAt = boundAt;
    }

    @SerializedName("binded_at")
    private int boundAt;
    @SerializedName("last_login_at")
    private int lastLoginAt;
    @SerializedName("secret_key")
    private String secretKey;
    /**
     * Starts as an empty string, so a record without a type reads as not logged in. isLogined
     * still checks for null, which setUserType can store.
     */
    @SerializedName("type")
    private String userType = "";
    @SerializedName("user_id")
    private int userId;

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLastLoginAt() {
        return lastLoginAt;
    }

    public void setLastLoginAt(int lastLoginAt) {
        this.lastLoginAt = lastLoginAt;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getReadNum() {
        return readNum;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }

    public int getReadTime() {
        return readTime;
    }

    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getBookNum() {
        return bookNum;
    }

    public void setBookNum(int bookNum) {
        this.bookNum = bookNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserInfo userInfo = (UserInfo) o;

        // id and userId must match before the names are compared.
        if (id != userInfo.id) return false;
        if (userId != userInfo.userId) return false;
        // Compares names so that two nulls match, while a null and a non-null name do not.
        return nickName != null ? nickName.equals(userInfo.nickName) : userInfo.nickName == null;

    }

    @Override
    public int hashCode() {
        int result = id;
        // Chains id, nickName and userId by multiplying by 31. For example, id 1, a null name and
        // userId 2 give 31*(31*1+0)+2 = 963.
        result = 31 * result + (nickName != null ? nickName.hashCode() : 0);
        result = 31 * result + userId;
        return result;
    }

    public boolean isLogined(){
        // Lowercases before comparing, so WeChat or WECHAT also counts. Any other type, an empty
        // string or null returns false.
        return userType != null && userType.toLowerCase().equals("wechat");
    }

    public String getBookStore() {
        return bookStore;
    }

    public void setBookStore(String bookStore) {
        this.bookStore = bookStore;
    }

    public int getBookStoreOwner() {
        return bookStoreOwner;
    }

    public void setBookStoreOwner(int bookStoreOwner) {
        this.bookStoreOwner = bookStoreOwner;
    }
}
