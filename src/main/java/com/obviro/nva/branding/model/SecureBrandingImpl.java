/*
 * Turns layout item descriptions into portal pages through the wrapped BrandingImpl and the portal
 * layout services. commitLayoutItem takes one of three paths chosen by the item's flags, creates
 * or rewrites the page, then hands the item's portlets to addPortlets. addPortlets places portlets
 * column by column, then runs three passes in order: hide borders, write stored preferences,
 * configure drop-ins. Failures in those passes are printed and skipped rather than thrown.
 * getNameXMLForDefaultLayout builds the localized name XML written to the default page.
 */
package com.obviro.nva.branding.model;

import com.obviro.nva.branding.BrandingImpl;
import com.obviro.nva.portal.model.Layout;
import com.obviro.nva.portal.model.LayoutImpl;
import com.obviro.nvcore.app.ActionRunnerType;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.model.LayoutTypePortlet;
import com.liferay.portal.service.LayoutLocalServiceUtil;
import com.liferay.portal.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.util.PortletKeys;
import com.liferay.util.PwdGenerator;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecureBrandingImpl {

	/**
	 * Creates pages and portlets and reads preferences; its defaultGroup selects the page that
	 * default items rewrite.
	 */
	BrandingImpl impl;
	ActionRunnerType actionRunnerType;
	private static final Log LOG = LogFactory.getLog(SecureBrandingImpl.class);
	private static final String NAME_XML_TEMPLATE = "<Name language-id=\"%s\">%s</Name>";
	/**
	 * Filled with the comma-separated locale list, the default locale and the concatenated Name
	 * elements made from NAME_XML_TEMPLATE.
	 */
	private static final String ROOT_XML_TEMPLATE = "<?xml version='1.0' encoding='UTF-8'?><root available-locales=\"%s\" default-locale=\"%s\">%s</root>";

	
	public SecureBrandingImpl(BrandingImpl impl, ActionRunnerType actionRunnerType) {
		this.impl = impl;
		this.actionRunnerType = actionRunnerType;
	}
	
	/**
	 * Linked items create a parent page that links to a child page holding the portlets; default
	 * items rewrite the group's private default page; other items create one page. The returned
	 * layout is the parent, or null when creation fails.
	 */
	public Layout commitLayoutItem(LayoutItem<?> item) throws Exception {
		// Linked Layout
		if (item.isLinked) {
			// When isLinked is set the item must be a LinkedLayoutItem, otherwise the cast throws
			// ClassCastException to the caller.
			LinkedLayoutItem linked = (LinkedLayoutItem) item;
			Layout parent = impl.addLayout(
					linked.name, linked.localizedNames, linked.privateLayout, linked.friendlyURL, linked.layoutType, null, linked.parentLayout, linked.isHidden);
			if (parent != null) {
				Layout layout = impl.addLayout(
						linked.childName, linked.localizedNames, linked.privateLayout, linked.childURL, linked.layoutType, null, parent);
				// The parent is reloaded as a portal Layout so its type can become link_to_layout,
				// with typeSettings naming the child's layoutId; only the child receives the
				// portlets.
				com.liferay.portal.model.Layout linkLayout = LayoutLocalServiceUtil.getLayout(parent.getPlid());
				linkLayout.setType("link_to_layout");
				linkLayout.setTypeSettings("linkToLayoutId="+layout.getLayoutId());
				LayoutLocalServiceUtil.updateLayout(linkLayout);
				addPortlets(item.portlets, layout);
			}
			return parent;
		} else if (item.isDefault) {
			DefaultLayoutItem di = (DefaultLayoutItem) item;
			// Passing true asks for the group's private default page, which is updated in place
			// instead of a new page being added.
			com.liferay.portal.model.Layout defaultLayout = LayoutLocalServiceUtil.getLayout(LayoutLocalServiceUtil.getDefaultPlid(impl.defaultGroup.getGroupId(), true));
			String name = getNameXMLForDefaultLayout(di.name, item.localizedNames);
			defaultLayout.setName(name);
			if(MapUtils.isNotEmpty(item.localizedNames)) {
				defaultLayout.setNameMap(item.localizedNames);
			}
			defaultLayout.setHidden(item.isHidden());
			defaultLayout.setFriendlyURL(di.friendlyURL);
			// Only portlet-type pages carry a layout template, so other page types skip the
			// template change.
			if(defaultLayout.isTypePortlet()) {
				LayoutTypePortlet layoutTypePortlet = (LayoutTypePortlet) defaultLayout.getLayoutType();
				layoutTypePortlet.setLayoutTemplateId(0, di.layoutType.getTemplateId(), false);
			}
			defaultLayout = LayoutLocalServiceUtil.updateLayout(defaultLayout);
			// Wrapping the updated layout lets this path return the same Layout type as the other
			// two.
			Layout parent = new LayoutImpl(defaultLayout);
			addPortlets(item.portlets, parent);
			return parent;
		} else {
			// A null from addLayout skips portlet placement and is returned to the caller as is.
			Layout layout = impl.addLayout(
					item.name, item.localizedNames, item.privateLayout, item.friendlyURL, item.layoutType, null, item.parentLayout, item.isHidden());
			if (layout != null) {
				addPortlets(item.portlets, layout);
			}
			return layout;
		} 
	}

	/**
	 * Instanceable portlets get a random 4-character suffix drawn from the 62 digits and letters,
	 * so an id P becomes something like P_INSTANCE_aB3x. The item itself is changed, so calling
	 * this twice on one item appends a second suffix.
	 */
	static void updatePortletId(PortletItem portlet) {
		if (portlet.isInstance) {
			String instanceId = PwdGenerator.getPassword("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", 4);
			portlet.setPortletId(portlet.getPortletId()+"_INSTANCE_"+instanceId);
		} 
	}
	
	/**
	 * Columns are handled in ColumnPos declaration order and portlets in list order within each
	 * column.
	 */
	private void addPortlets(ListMultimap<ColumnPos, PortletItem> portlets, Layout layout) {
    	LOG.debug("entering addPortlets(" + portlets + ", " + layout);

    	List<DropinPortletItem> dropins = Lists.newArrayList();
    	// Ids whose border must be hidden are gathered during placement and acted on only after
    	// every portlet is on the page.
    	List<String> borderRemove = Lists.newArrayList();
    	// Created lazily; it stays null when no portlet carries preferences, which skips the
    	// preference pass.
    	List<PortletItem> preferencePortlets = null;
		// One exception here stops placement of the remaining portlets, yet the border, preference
		// and drop-in passes still run for the items already collected.
		try {
			if (portlets != null) {
	    		for (ColumnPos p : ColumnPos.values()) {
	    			if (portlets.containsKey(p)) {
	    				List<PortletItem> pi = portlets.get(p);
	    				for (int i = 0; i < pi.size(); i++) {
	    					PortletItem portlet = pi.get(i);
	    					updatePortletId(portlet);
	    					if (portlet.getPreferences() != null) {
	    						if (preferencePortlets == null) {
	    							preferencePortlets = Lists.newArrayList();
	    						}
	    						preferencePortlets.add(pi.get(i));
	    					}
	    					// The item is added to preferencePortlets before this call, so a
	    					// portlet whose placement throws is still processed there. A returned
	    					// instance id replaces the portlet id in every later lookup.
	    					portlet.instanceId = impl.addPortlet(layout, portlet.getPortletId(), p, portlet.allowDuplicate);
	    					// Drop-ins are left out of borderRemove; their border is switched off
	    					// through preferences in the last pass instead.
	    					if (portlet.isDropinPortletItem) {
	    						dropins.add((DropinPortletItem) portlet);
	    					} else {
	    						if (!portlet.isBorderVisible) {
	    							borderRemove.add(portlet.instanceId != null ? portlet.instanceId : portlet.getPortletId());
	    						}
	    					}
	    				}
	    			}
	    		}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Errors are swallowed per id, so one failing removal does not stop the rest.
		for (String id : borderRemove) {
			try {
				impl.removePortletBorder(layout, id);
			} catch (Throwable e) {}
		}
    	if (preferencePortlets != null) {
    		for (PortletItem portlet : preferencePortlets) {
    			try {
    				PortletPreferences prefs = impl.getPreferences(
    					layout, (portlet.instanceId != null ? portlet.instanceId : portlet.getPortletId()));
    				try {
						// String values go to setValue and any other value is cast to String[].
						// Any other type throws and lands in the catch below, which still saves
						// whatever keys were already set.
						for (String k : portlet.getPreferences().keySet()) {
							Object v = portlet.getPreferences().get(k);
							if (v instanceof String) {
								prefs.setValue(k, (String) v);
							} else {
								prefs.setValues(k, (String[])v);
							}
						}
						// For an instance, each non-null value stored under the plain portlet id
						// is copied onto the instance, overwriting same-named keys just set from
						// the item.
						if (portlet.instanceId != null) {
							try {
								PortletPreferences pprefs = impl.getPreferences(layout, portlet.getPortletId());
								if (pprefs != null && pprefs.getNames() != null) {
									Enumeration<String> en = pprefs.getNames();
									while (en.hasMoreElements()) {
										String name = en.nextElement();
										if(pprefs.getValue(name, null) != null) {
											prefs.setValue(name, pprefs.getValue(name, null));
										}
									}
								}
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						// The preferences are saved as layout-owned, with owner id 0, for this
						// page's plid.
						PortletPreferencesLocalServiceUtil.updatePreferences(
							0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), portlet.instanceId != null ? portlet.instanceId : portlet.getPortletId(), prefs);
					} catch (Throwable t) {
						t.printStackTrace();
		    			// This retries the save once with the same arguments; if it throws again,
		    			// the outer catch prints the error.
		    			PortletPreferencesLocalServiceUtil.updatePreferences(
	    					0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), (portlet.instanceId != null ? portlet.instanceId : portlet.getPortletId()), prefs);
					}
    			} catch (Throwable t) {
    				t.printStackTrace();
    			}
    		}
    	}
    	// Drop-ins look up preferences by their portlet id, which may carry the instance suffix,
    	// never by an instance id returned from addPortlet.
    	for (DropinPortletItem portlet : dropins) {
			try {
	    		PortletPreferences prefs = impl.getPreferences(layout, portlet.getPortletId());
	    		try {
					// The custom title is written only under the en_US key, with custom titles
					// switched on and the binding stored alongside.
					prefs.setValue("portletSetupTitle_en_US", portlet.title);
					prefs.setValue("portletSetupUseCustomTitle", "true");
					prefs.setValue("binding", portlet.binding);
					if (!portlet.isBorderVisible) {
						prefs.setValue("portlet-setup-show-borders", "false");
					}
					prefs.store();
				} catch (Throwable t) {
	    			// If store throws, the same preferences are saved through the local service
	    			// instead.
	    			PortletPreferencesLocalServiceUtil.updatePreferences(
						0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(), portlet.getPortletId(), prefs);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
    	}
    }
	
	/**
	 * Creates the XML format required for localized names for the default home page
	 */
	private String getNameXMLForDefaultLayout(String englishName, Map<Locale,String> localizedNames) {
		String englishUS = "en_US";
		
		String availableLocales = "";
		Locale locale = null;
		String localizedName = null;
		String nameTags = "";
		String languageTag = null;
		
		// if there are localized names then create the name xml and available locales from them
		if(null != localizedNames) {
			//retrieve available locales and generate nameTags
			for (Map.Entry<Locale, String> entry : localizedNames.entrySet()) {
			    locale = entry.getKey();
			    localizedName = entry.getValue();
			    
			    languageTag = LocaleUtil.toLanguageId(locale);
			    //if we are on the en_US language then we use the English name
			    if(languageTag.startsWith(englishUS)) {
			    	localizedName = englishName;
			    }
			    
			    nameTags += String.format(NAME_XML_TEMPLATE, languageTag, localizedName);
			    availableLocales += languageTag+",";
			}
			// chomp drops the single trailing comma; an empty map leaves both the locale list and
			// the name tags empty.
			availableLocales = StringUtils.chomp(availableLocales,",");
		}
		// If there is no other localized content, then we just have English 
		else {  
			// With a null map, en_US is both the only available locale and the default.
			availableLocales = englishUS;
			nameTags = String.format(NAME_XML_TEMPLATE, englishUS, englishName);
		}
		
		//only added en_US as the default locale
		return String.format(ROOT_XML_TEMPLATE, availableLocales, englishUS, nameTags);
  }

}
