/*
 * Groups the actions, roles and role-action links received together as one exposed JSON payload.
 * Each list stays null until it is set, either by a setter or by deserialization.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Security {
	@Expose
	private List<Action> actions;
	@Expose
	private List<RoleAction> roleActions;
	@Expose
	private List<Role> roles;
	
	public Security() {
	}

	public List<Action> getActions() {
		return actions;
	}
	
	public List<RoleAction> getRoleActions() {
		return roleActions;
	}
	public List<Role> getRoles() {
		return roles;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public void setRoleActions(List<RoleAction> roleActions) {
		this.roleActions = roleActions;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

}
