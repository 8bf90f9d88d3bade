package edu.melvatix.dasu.sandbox.applet;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Policy of the sandboxed JVM. It grants all permissions: the experiments run in their own JVM
 * whose CPU is watched by SandboxedResourceProfiler, and RMI, Drools and Janino need class
 * loaders, reflection, sockets on localhost, file reads and exitVM.
 */
@SuppressWarnings("removal")
public class RemoteAMCPolicy extends Policy {

	@Override
	public PermissionCollection getPermissions(CodeSource codesource) {
		Permissions p = new Permissions();
		p.add(new AllPermission());
		return p;
	}

	@Override
	public PermissionCollection getPermissions(ProtectionDomain domain) {
		return getPermissions(domain.getCodeSource());
	}

	@Override
	public boolean implies(ProtectionDomain domain, Permission permission) {
		return true;
	}

	@Override
	public void refresh() {
	}
}
