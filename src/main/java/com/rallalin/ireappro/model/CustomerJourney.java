/*
 * Carries message texts for a sequence of numbered prompts, plus one generic key/title/body/param
 * entry. All fields are @Expose, so they are filled by Gson. Only the generic entry has getters
 * and setters.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class CustomerJourney {
/**
 * These numbered title/body fields have no accessors in this class, so they are reachable only
 * through Gson or reflection. Step 9 has a single field rather than a title/body pair.
 */
@Expose	private String cJ1AfterDownloadedBody;
@Expose	private String cJ1AfterDownloadedTitle;
@Expose	private String cJ2BeforeRegistrationBody;
@Expose	private String cJ2BeforeRegistrationTitle;
@Expose	private String cJ3AfterRegistrationBody;
@Expose	private String cJ3AfterRegistrationTitle;
@Expose	private String cJ4BeforeSalesBody;
@Expose	private String cJ4BeforeSalesTitle;
@Expose	private String cJ5StepBeforeCategoryBody;
@Expose	private String cJ5StepBeforeCategoryTitle;
@Expose	private String cJ6StepBeforeCategory24HBody;
@Expose	private String cJ6StepBeforeCategory24HTitle;
@Expose	private String cJ7StepCreateCategoryBody;
@Expose	private String cJ7StepCreateCategoryTitle;
@Expose	private String cJ8StepBeforeProductBody;
@Expose	private String cJ8StepBeforeProductTitle;
@Expose	private String cJ9StepCreateProduct;
/**
 * Generic entry: the only fields readable and writable through methods.
 */
@Expose private String body;
@Expose private String key;
@Expose private int param;
@Expose private String title;

public String getBody() {
	return body;
}
public String getKey() {
	return key;
}
public int getParam() {
	return param;
}
public String getTitle() {
	return title;
}
public void setBody(String body) {
	this.body = body;
}
public void setKey(String key) {
	this.key = key;
}
public void setParam(int param) {
	this.param = param;
}
public void setTitle(String title) {
	this.title = title;
}
}
