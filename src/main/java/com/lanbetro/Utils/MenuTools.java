/*
 * Builds a popup menu for an activity; each item carries a string tag, and a click is routed by
 * that tag. Depending on the tag, the click opens another activity, logs out, or triggers an
 * HttpService action, and then the menu closes. The per-app VPN and logout items are added only
 * when the parent is MainActivity. The menu is tied to the parent's lifecycle.
 */
package com.lanbetro.Utils;

import android.content.Intent;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.lanbetro.Activities.AccountDetailsActivity;
import com.lanbetro.Activities.MainActivity;
import com.lanbetro.Activities.PerAppActivity;
import com.lanbetro.HttpService;
import com.lanbetro.R;

public class MenuTools {
    private PowerMenu mMenu;
    private AppCompatActivity parentActivity;

    public AppCompatActivity getParentActivity() {
        return parentActivity;
    }

    public PowerMenu getMenu() {
        return mMenu;
    }

    /**
     * Item order follows the addItem calls. With MainActivity the menu has six entries (channel,
     * support, website, perapp, profile, logout); otherwise it has four.
     */
    public MenuTools(AppCompatActivity parentActivity) {

        this.parentActivity = parentActivity;
        PowerMenu.Builder builder = new PowerMenu.Builder(parentActivity)
                .addItem(new PowerMenuItem("Telegram Channel", false, "channel"))
                .addItem(new PowerMenuItem("Support", false, "support"))
                .addItem(new PowerMenuItem("Website", false, "website"));

        if (parentActivity instanceof MainActivity) builder.addItem(new PowerMenuItem("Per-App VPN", false, "perapp"));
        builder.addItem(new PowerMenuItem("Profile", false, "profile"));

        if (parentActivity instanceof MainActivity) builder.addItem(new PowerMenuItem("Logout", false, "logout"));

        builder.setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextColor(parentActivity.getResources().getColor(R.color.colorAccent))
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setLifecycleOwner(parentActivity)
                .setOnMenuItemClickListener(onMenuItemClickListener());

        mMenu = builder.build();
    }

	/**
	 * The listener reads mMenu when an item is clicked, and by then the constructor has already
	 * assigned it from build.
	 */
	private OnMenuItemClickListener<PowerMenuItem> onMenuItemClickListener() {
		return (position, item) -> {
			String menuTag = (String) item.getTag();
			// Every added item has a tag that matches one case here; any other tag skips the
			// switch and goes straight to the dismiss below.
			switch (menuTag) {
				case "profile":
					Intent accountDetailsIntent = new Intent(getParentActivity(), AccountDetailsActivity.class);
					// The profile and per-app screens both use request code 1, so a result handler
					// cannot tell them apart by code alone.
					getParentActivity().startActivityForResult(accountDetailsIntent, 1);
					break;
				case "logout":
					// Only MainActivity gets a logout item; the check repeats that condition
					// before the cast.
					if (getParentActivity() instanceof MainActivity) {
						((MainActivity) getParentActivity()).logout();
					}
					break;
				case "perapp":
					Intent perAppIntent = new Intent(getParentActivity(), PerAppActivity.class);
					getParentActivity().startActivityForResult(perAppIntent, 1);
					break;

				case "channel":
					HttpService.performAction(getParentActivity(), "Telegram");
					break;
				case "support":
					HttpService.performAction(getParentActivity(), "Support");
					break;
				case "website":
					HttpService.performAction(getParentActivity(), "Website");
					break;
			}
			mMenu.dismiss();
		};
	}
}
