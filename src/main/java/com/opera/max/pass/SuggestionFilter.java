package com.opera.max.pass;

import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SuggestionFilter {

	private enum ItemState {
		AVAILABLE,
		ACTIVE,
		HISTORY,
		SUGGESTED,
		PROMO,
		REMINDER
	}

	private static boolean isEligible(ItemState state, Pass pass, PassManager passManager) {
		boolean eligible = true;
		// Hidden passes are never eligible in any state; ACTIVE, HISTORY and REMINDER accept every
		// other pass.
		if (pass.status.isHidden()) {
			eligible = false;
		}
		else {
			switch (state) {
				case ACTIVE:
					break;
				case HISTORY:
					break;
				case PROMO: {
					// Promos exclude app install passes entirely, not just installed ones.
					eligible = (isDismissed(pass) || isAppLinked(pass)) ? false : true;
				}
				break;
				case REMINDER: {
					break;
				}
				case SUGGESTED: {
					// A suggestion is dropped if dismissed, if the same id is already active, or
					// if its linked app is installed.
					eligible = isDismissed(pass) || hasActiveDuplicate(pass, passManager) ||
							isAppInstalled(pass, passManager) ? false : true;
				}
				break;
				case AVAILABLE:
					// Unlike the other states, an AVAILABLE pass stays eligible even with its app
					// installed if an active duplicate exists or its activation is pending or
					// waiting for install.
					eligible = !isAppInstalled(pass, passManager) || hasActiveDuplicate(pass, passManager)
							|| ActivationController.isPending(pass.id) || ActivationController.isWaitingForInstall(pass.id);
					break;
				default:
					break;
			}
		}

		return eligible;
	}

	private static boolean isDismissed(Pass pass) {
		return pass.status.isHidden();
	}

	private static boolean isAppLinked(Pass pass) {
		return pass.activation.type.isAppInstall();
	}

	private static boolean hasActiveDuplicate(Pass pass, PassManager passManager) {
		Pass duplicate = passManager.getActivePasses().getPassesById().get(pass.id);
		return null != duplicate && duplicate.getState().isActive();
	}

	private static boolean isAppInstalled(Pass pass, PassManager passManager) {
		if (pass.activation.type.isAppInstall()) {
			// Casting is only reached when the activation type reports app install.
			AppInstallPass appInstallPass = (AppInstallPass)pass.activation;
			String appId = appInstallPass.getApp().packageName;
			ApplicationManager appManager = ApplicationManager.getInstance(passManager.getContext());
			return appManager.isTrackedPackage(appId);
		}
		return false;
	}

	public static List<Pass> getActiveItems(PassManager passManager, boolean activateNowOnly) {
		List<Pass> activeItems = passManager.getActivePasses().getPasses();
		List<Pass> filteredActiveItems = new ArrayList<>(activeItems.size());
		for (Pass pass : activeItems) {
			if (isActive(pass, passManager)) {
				// With activateNowOnly, passes in the active collection whose state is not active
				// are left out.
				if (!activateNowOnly || pass.getState().isActive()) {
					filteredActiveItems.add(pass);
				}
			}
		}
		return filteredActiveItems;
	}

	public static boolean isActive(Pass pass, PassManager passManager) {
		return isEligible(ItemState.ACTIVE, pass, passManager);
	}

	public static boolean isAvailable(Pass pass, PassManager passManager) {
		return isEligible(ItemState.AVAILABLE, pass, passManager);
	}

	public static boolean isPromo(Pass pass, PassManager passManager) {
		return isEligible(ItemState.PROMO, pass, passManager);
	}

	public static boolean isReminder(Pass pass, PassManager passManager) {
		return isEligible(ItemState.REMINDER, pass, passManager);
	}

	public static List<Pass> getSuggestions(PassManager passManager, List<Pass> activeItems, int count) {
		// Some items, whilst having different IDs, can be considered to be versions of the same item.
		// In that case only the preferred version is kept.

		// If we've been asked to return zero items, exit early.
		if (count <= 0) {
			return new LinkedList<>();
		}

		// Step 1: Get all active items so duplicate inactive items do not appear as suggestions.

		Set<String> activeTemplateNames = new HashSet<>();

		// Get all active item template names
		for (Pass pass : passManager.getActivePasses().getPasses()) {
			// Passes without a template name never block suggestions.
			if (pass.templateName != null && pass.getState().isActive()) {
				activeTemplateNames.add(pass.templateName);
			}
		}


		// Step 2: Get the list of all inactive items. These are the only items that can be suggested.
		// Filter out those items that share a template name with active items and keep one item per group of versions.

		LinkedList<Pass> suggestions = new LinkedList<>();
		List<Pass> inactiveItems = passManager.getAvailablePasses().getPasses();

		for (Pass inActivePass : inactiveItems) {
			// Inactive passes without a template name are never suggested.
			if (isEligible(ItemState.SUGGESTED, inActivePass, passManager) && inActivePass.templateName != null && !activeTemplateNames.contains(inActivePass.templateName)) {
				boolean addItem = true;
				int i = 0;
				for (Pass suggestion : suggestions) {
					if (inActivePass.hasSameTemplate(suggestion)) {
						// Keep the version that compareByActive ranks higher, replacing it in
						// place so the group keeps its first-seen position.
						if (Pass.compareByActive(suggestion, inActivePass) < 0) {
							suggestions.set(i, inActivePass);
						}
						addItem = false;
						break;
					}
					++i;
				}

				if (addItem) {
					suggestions.add(inActivePass);
				}
			}
		}

		// Step 3: Move suggestions matching the ordered passes to the front, walking backwards to keep that order.
		List<Pass> allPasses = passManager.getPassList();
		// Walking from the end and pushing each match to the front leaves matched suggestions in
		// the ordered-passes order; for ordered A, B the result starts B then A after the first
		// pass, then A, B.
		for (int i = allPasses.size() - 1 ; i >= 0 ; --i) {
			Pass candidate = allPasses.get(i);
			for (int j = 0 ; j < suggestions.size() ; ++j) {
				Pass suggestion = suggestions.get(j);
				if (candidate.id.equals(suggestion.id) || candidate.hasSameTemplate(suggestion)) {
					// Only the first matching suggestion per candidate is moved, and one already
					// at the front stays put.
					if (j != 0) {
						suggestions.remove(j);
						suggestions.addFirst(suggestion);
					}
					break;
				}
			}
		}

		// Step 4: If both the active items and the suggestions contain app install items,
		// move the app install suggestions to the front.


		if (!suggestions.isEmpty() && activeItems != null && !activeItems.isEmpty()) {
			boolean hasPremium = false;
			for (Pass activePass : activeItems) {
				if (activePass.activation.type.isAppInstall()) {
					hasPremium = true;
					break;
				}
			}

			boolean hasAdvertisement = false;
			for (Pass suggestion : suggestions) {
				if (suggestion.activation.type.isAppInstall()) {
					hasAdvertisement = true;
					break;
				}
			}

			if (hasPremium && hasAdvertisement) {
				// Reorder suggestions so all app install items are at the top.
				List<Pass> tempSuggestions = new ArrayList<>(suggestions);
				suggestions.clear();
				for (Pass tempSuggestion : tempSuggestions) {
					if (tempSuggestion.activation.type.isAppInstall()) {
						suggestions.add(tempSuggestion);
					}
				}
				for (Pass tempSuggestion : tempSuggestions) {
					if (!tempSuggestion.activation.type.isAppInstall()) {
						suggestions.add(tempSuggestion);
					}
				}
			}
		}

		// count is at least one here, so the first check always holds; subList returns a view
		// backed by the suggestions list.
		if (0 < count && count < suggestions.size()) {
			return suggestions.subList(0, count);
		}
		return suggestions;
	}
}
