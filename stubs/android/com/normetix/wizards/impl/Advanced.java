// Stand-in for the SIP library's "ADVANCED" account wizard (an account typed in by hand): no
// default filters, no restart.
package com.normetix.wizards.impl;

import com.normetix.api.SipProfile;
import com.normetix.models.Filter;
import com.normetix.wizards.WizardIface;

import java.util.List;

public class Advanced implements WizardIface {

	@Override
	public List<Filter> getDefaultFilters(SipProfile acc) {
		return null;
	}

	@Override
	public boolean needRestart() {
		return false;
	}
}
