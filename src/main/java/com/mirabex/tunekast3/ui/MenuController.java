/*
 * Builds the side menu in setupView. The frame is sized through uiCalculations, the head control
 * is stored in controls, and the list shows the titles of the navigation items set beforehand.
 * Open and closed are only the frame's visibility. openCloseMenu, closeMenu and isOpenOrOpening
 * all read or write that one value, so they need setupView to have found menuFrame first. The
 * injected DataManager and ImageLoader are handed out through plain getters.
 */
package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.NavigationItem;
import com.mirabex.tunekast3.ui.controls.MenuHeadControl;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu of the main screen: the station header and the NavigationControl items in the
 * menu frame. An item tap broadcasts the item to MenuBroadcastReceiver and closes the menu.
 */
public class MenuController extends UiController {

    /**
     * Id of the header control, also used as its key in controls.
     */
    public static final int HEAD_CONTROL = 7000;

    @Inject private DataManager dataManager;
    @Inject private ImageLoader imageLoader;

    private View rootView;
    private View menuFrame;
    private NavigationControl navigationControl;

    public MenuController() {
        super();
    }

    @Override
    public int getCategory() {
        return Category.MAIN_MENU;
    }

    @Override
    public void setView(View root) {
        rootView = root;
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Must be called before setupView, because the list is built from the items present at that
     * moment.
     */
    public void setNavigationControl(NavigationControl navigationControl) {
        this.navigationControl = navigationControl;
    }

    @Override
    public void setupView() {
        super.setupView();
        menuFrame = rootView.findViewById(R.id.menuFrame);
        uiCalculations.setup(R.id.menuFrame, menuFrame);

        MenuHeadControl headControl = new MenuHeadControl(this, HEAD_CONTROL);
        headControl.initialize();
        headControl.setupView(uiCalculations, rootView);
        controls.put(headControl.getId(), headControl);

        // A missing control or a null item list falls back to an empty list, so the menu then
        // shows no rows instead of failing.
        List<NavigationItem> items = navigationControl == null ? null : navigationControl.getItems();
        final ArrayAdapter<NavigationItem> adapter = new ArrayAdapter<NavigationItem>(rootView.getContext(),
                android.R.layout.simple_list_item_1, items == null ? new ArrayList<NavigationItem>() : items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the stock simple_list_item_1 TextView and replaces only its text, with
                // the item's title, and its colour, with white, so rows do not depend on
                // NavigationItem.toString.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getTitle());
                view.setTextColor(Color.WHITE);
                return view;
            }
        };
        // The list is looked up inside menuFrame, so it must be part of the menu frame's layout.
        ListView list = (ListView) menuFrame.findViewById(R.id.menu_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is fetched from the adapter by position when the tap happens.
                onItemClicked(view.getContext(), adapter.getItem(position));
            }
        });

        // A new screen starts with the menu closed.
        closeMenu();
    }

    /**
     * The receiver's "Car Mode" branch toggles the menu itself, so that item leaves it open.
     */
    private void onItemClicked(Context context, NavigationItem item) {
        // A null type becomes empty, so the broadcast extra is never null and the Car Mode check
        // needs no null test. An empty type still closes the menu.
        String type = item.getType() == null ? "" : item.getType();
        Intent intent = new Intent("com.mirabex.WDDOAM.menuItemClicked");
        intent.putExtra("com.mirabex.WDDOAM.menuItemExtras", type);
        intent.putExtra("nxt_scrn_url", item.getUrl());
        intent.putExtra("nxt_scrn_title", item.getTitle());
        intent.putExtra("view_type", item.getViewType());
        intent.putExtra("EXTENDED_DATA", item.getExtendedData());
        context.sendBroadcast(intent);
        // Matched without regard to case, so "car mode" or "CAR MODE" also leaves the menu open.
        if (!"Car Mode".equalsIgnoreCase(type)) {
            closeMenu();
        }
    }

    public void openCloseMenu() {
        // Only VISIBLE counts as open; GONE or INVISIBLE leads to the open branch.
        if (isOpenOrOpening()) {
            closeMenu();
        } else {
            menuFrame.setVisibility(View.VISIBLE);
            // bringToFront raises the frame above its siblings in the parent, so it is drawn over
            // the screen content.
            menuFrame.bringToFront();
        }
    }

    public void closeMenu() {
        // GONE also takes the frame out of layout, and isOpenOrOpening then returns false.
        menuFrame.setVisibility(View.GONE);
    }

    public boolean isOpenOrOpening() {
        return menuFrame.getVisibility() == View.VISIBLE;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
