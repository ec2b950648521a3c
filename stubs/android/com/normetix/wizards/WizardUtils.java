// Stand-in for the SIP library's com.normetix.wizards.WizardUtils: finds a wizard by id. The app
// uses only the "ADVANCED" wizard.
package com.normetix.wizards;

import com.normetix.wizards.impl.Advanced;

public final class WizardUtils {

	public static class WizardInfo {
		public final String id;
		public final Class<?> classObject;

		public WizardInfo(String id, Class<?> classObject) {
			this.id = id;
			this.classObject = classObject;
		}
	}

	private WizardUtils() {
	}

	/** The wizard with this id, or null. */
	public static WizardInfo getWizardClass(String id) {
		if ("ADVANCED".equals(id)) {
			return new WizardInfo(id, Advanced.class);
		}
		return null;
	}
}
