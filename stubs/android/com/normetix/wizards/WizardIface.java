// Stand-in for the SIP library's com.normetix.wizards.WizardIface: an account-type wizard.
package com.normetix.wizards;

import com.normetix.api.SipProfile;
import com.normetix.models.Filter;

import java.util.List;

public interface WizardIface {

	/** Filters a new account of this type gets; null for none. */
	List<Filter> getDefaultFilters(SipProfile acc);

	/** Whether the SIP stack must restart for an account of this type. */
	boolean needRestart();
}
