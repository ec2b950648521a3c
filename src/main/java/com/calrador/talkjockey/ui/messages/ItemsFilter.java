/*
 * Filters a ContactsListAdapter's contacts against typed text. performFiltering runs on a worker
 * thread and builds matching copies from the adapter's full list. publishResults runs on the UI
 * thread, clears the adapter and adds the matches back one at a time. The adapter must exist
 * before this filter is built, since the constructor takes both of its lists.
 */
package com.calrador.talkjockey.ui.messages;

import android.widget.Filter;

import com.calrador.talkjockey.model.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ItemsFilter extends Filter {
	private ContactsListAdapter poiAdapter;
	private List<Contacts> filteredPoi;
	private List<Contacts> valuesPoi;

	public ItemsFilter(ContactsListAdapter _poiAdapter) {
		this.poiAdapter = _poiAdapter;
		this.valuesPoi = poiAdapter.getValuesPoi();
		this.filteredPoi = poiAdapter.getFilteredPoi();
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults result = new FilterResults();
		// A null constraint becomes an empty string, which returns every contact.
		String txt = constraint != null ? constraint.toString().toLowerCase() : "";
		System.out.println(" Search Txt :"+txt);
		// A contact matches when its lowercased name contains the text or its number contains it
		// as typed; for example "Jo" becomes "jo" and matches "John" and "Majo", while "98"
		// matches any number with 98 in it.
		if (txt != null && txt.length() != 0) {	
			ArrayList<Contacts> orginalList = new ArrayList<Contacts>(valuesPoi);
			ArrayList<Contacts> filterList = new ArrayList<Contacts>();
			int count = orginalList.size();
			for (int i = 0; i < count; i++) {
				Contacts p = orginalList.get(i);
				if (p.getName().toLowerCase().contains(txt) || p.getName().toLowerCase().startsWith(txt) || p.getNumber().contains(txt)) {
					String name = p.getName();
					String num = p.getNumber();
					// Matches are new Contacts holding only the name and number, not the original
					// objects.
					filterList.add(new Contacts(name,num));
					System.out.println(filterList);
					System.out.println(name+"-----------"+num);
				}
			}
			result.values = filterList;
			result.count = filterList.size();
		} else {
			ArrayList<Contacts> list = new ArrayList<Contacts>(valuesPoi);
			result.values = list;
			result.count = list.size();
		}
		return result;
	}

	@Override
	protected void publishResults(CharSequence constraint,	FilterResults results) {
		filteredPoi = (List<Contacts>) results.values;
		poiAdapter.notifyDataSetChanged();
		poiAdapter.clear();
		// A null or empty result leaves the adapter cleared, so no rows show.
		if ((filteredPoi != null)
				&& (filteredPoi.size() > 0)) {
			int count = filteredPoi.size();
			for (int i = 0; i < count; i++) {
				Contacts p = filteredPoi.get(i);
				System.out.println("publishResults "+p.getName()+"-----------"+p.getNumber());
				poiAdapter.addValuesOfPoi(p);
				poiAdapter.notifyDataSetInvalidated();
			}
		}
	}

}
