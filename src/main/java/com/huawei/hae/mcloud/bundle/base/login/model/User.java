/*
 * A serializable bean that carries one user's identity, contact, login-mode and error fields, all
 * as strings except errorCode. Each getter and setter stores and returns its value unchanged. The
 * only derived value is needTwoFactor, which is read from the isSFReg text, and toString renders
 * every field.
 */
package com.huawei.hae.mcloud.bundle.base.login.model;

import java.io.Serializable;

/**
 * Implementing Serializable lets ObjectOutputStream write all instance fields, since none is
 * marked transient.
 */
public class User implements Serializable {

    /**
     * Fixed so that serialized forms stay readable after edits to the class; changing it makes
     * older serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -6114275051983099672L;

    /**
     * 员工标识
     */
    private String uid;

    /**
     * 员工中文名
     */
    private String userCN;

    /**
     * 员工类别
     */
    private String MagUserType;

    /**
     * 员工工号
     */
    private String userId;

    /**
     * 员工英文名
     */
    private String userNameEN;

    /**
     * 员工中文名
     */
    private String userNameZH;

    /**
     * 员工类型
     */
    private String userType;

    /**
     * 员工登录名
     */
    private String loginName;

    /**
     * 员工登录验证码
     */
    private String verifyCode;

    /**
     * Kept as an opaque string; nothing in this class parses it or turns it into a key object.
     */
    private String dynamicPublicRsaKey;

    /**
     * 是否需要双因子登录： true、false
     */
    private String needSFReg;

    /**
     * 邮件地址
     */
    private String mailAddr;

    private String phoneNumber;

    /**
     * A text code kept apart from the int errorCode below; this class never links the two.
     */
    private String sferrorCode;

    /**
     * 是否完成双因子登录：true、false
     */
    private String isSFReg;

    /**
     * 登录认证方式
     */
    private String auType;

    /**
     * The only int field, so it reads 0 until set, while every String field reads null.
     */
    private int errorCode;

    private String errorMessage;

    /**
     * These four are independent of userId, mailAddr and loginName; no setter copies one into
     * another, so whoever reads one of them must have set that same field.
     */
    private String employeeNumber;
    private String email;
    private String login;
    private String logoutResult;

    /*
     * 标识服务器的公钥是否支持登录加密
     */
    private String pubKeyFlag;

    public String getLogoutResult() {
        return logoutResult;
    }

    public void setLogoutResult(String logoutResult) {
        this.logoutResult = logoutResult;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the raw text rather than a parsed boolean, so null means the value was never set.
     */
    public String getNeedSFReg() {
        return needSFReg;
    }

    public void setNeedSFReg(String needSFReg) {
        this.needSFReg = needSFReg;
    }

    public String getMailAddr() {
        return mailAddr;
    }

    public void setMailAddr(String mailAddr) {
        this.mailAddr = mailAddr;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSferrorCode() {
        return sferrorCode;
    }

    public void setSferrorCode(String sferrorCode) {
        this.sferrorCode = sferrorCode;
    }

    public String getIsSFReg() {
        return isSFReg;
    }

    public void setIsSFReg(String isSFReg) {
        this.isSFReg = isSFReg;
    }

    public String getAuType() {
        return auType;
    }

    public void setAuType(String auType) {
        this.auType = auType;
    }

    public String getDynamicPublicRsaKey() {
        return dynamicPublicRsaKey;
    }

    public void setDynamicPublicRsaKey(String dynamicPublicRsaKey) {
        this.dynamicPublicRsaKey = dynamicPublicRsaKey;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserCN() {
        return userCN;
    }

    public void setUserCN(String userCN) {
        this.userCN = userCN;
    }

    public String getMagUserType() {
        return MagUserType;
    }

    /**
     * The field name starts with an upper-case letter, so the parameter differs from it by case
     * and needs no this. prefix.
     */
    public void setMagUserType(String magUserType) {
        MagUserType = magUserType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserNameEN() {
        return userNameEN;
    }

    public void setUserNameEN(String userNameEN) {
        this.userNameEN = userNameEN;
    }

    public String getUserNameZH() {
        return userNameZH;
    }

    public void setUserNameZH(String userNameZH) {
        this.userNameZH = userNameZH;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * Returned exactly as stored; whether login encryption is actually supported is not checked
     * anywhere in this class.
     */
    public String getPubKeyFlag() {
        return pubKeyFlag;
    }

    public void setPubKeyFlag(String pubKeyFlag) {
        this.pubKeyFlag = pubKeyFlag;
    }

    /**
     * is need two factor
     * @return true: need two factor. false: not need two factor.
     */
    public boolean needTwoFactor() {
        // True only when isSFReg equals "false" ignoring case, so "FALSE" gives true. "true", any
        // other text and null all give false, and needSFReg is not consulted.
        return "false".equalsIgnoreCase(isSFReg);
    }

    @Override
    public String toString() {
        // Lists every field except serialVersionUID in declaration order. Null values print as
        // null, and the int errorCode is quoted like the strings, for example errorCode='0'.
        return "User{" +
                "uid='" + uid + '\'' +
                ", userCN='" + userCN + '\'' +
                ", MagUserType='" + MagUserType + '\'' +
                ", userId='" + userId + '\'' +
                ", userNameEN='" + userNameEN + '\'' +
                ", userNameZH='" + userNameZH + '\'' +
                ", userType='" + userType + '\'' +
                ", loginName='" + loginName + '\'' +
                ", verifyCode='" + verifyCode + '\'' +
                ", dynamicPublicRsaKey='" + dynamicPublicRsaKey + '\'' +
                ", needSFReg='" + needSFReg + '\'' +
                ", mailAddr='" + mailAddr + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", sferrorCode='" + sferrorCode + '\'' +
                ", isSFReg='" + isSFReg + '\'' +
                ", auType='" + auType + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", employeeNumber='" + employeeNumber + '\'' +
                ", email='" + email + '\'' +
                ", login='" + login + '\'' +
                ", logoutResult='" + logoutResult + '\'' +
                ", pubKeyFlag='" + pubKeyFlag + '\'' +
                '}';
    }
}
