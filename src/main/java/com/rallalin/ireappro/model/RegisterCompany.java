/*
 * Bundles a company, its admin User, a Device, a Store and a Configuration into one Gson-exposed
 * object, filled by a single constructor call. The fields are public and also have getters and
 * setters, so both routes read and replace the same references.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class RegisterCompany {
	@Expose
	public User admin;
	
	@Expose
	public Company company;
	
	@Expose
	public Configuration configuration;
	
	@Expose
	public Device device;
	
	@Expose
	public Store store;
	
	/**
	 * Parameter order is company, admin, device, store, configuration, unlike the field order. No
	 * argument is checked for null.
	 */
	public RegisterCompany(Company company, User admin, Device device, Store store, Configuration configuration) {
		this.company = company;
		this.admin = admin;
		this.device = device;
		this.store = store;
		this.configuration = configuration;
	}

	public User getAdmin() {
		return admin;
	}

	public Company getCompany() {
		return company;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Device getDevice() {
		return device;
	}

	public Store getStore() {
		return store;
	}

	public void setAdmin(User admin) {
		this.admin = admin;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setStore(Store store) {
		this.store = store;
	}
	
}
