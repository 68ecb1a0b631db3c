// Stand-in for the FAB speed-dial library's view: a tap lists the layout's menu in a dialog.
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.internal.NavigationMenu;

import java.util.ArrayList;
import java.util.List;

import tr.com.pelvedor.mobilesecurity.vpn.R;

/**
 * The library's FabSpeedDial is a LinearLayout that holds its own FloatingActionButton and opens
 * the menu as labelled mini buttons beside it, not as a list.
 */
public class FabSpeedDial extends FloatingActionButton {
    public interface MenuListener {
        boolean onPrepareMenu(NavigationMenu menu);
        boolean onMenuItemSelected(MenuItem item);
        void onMenuClosed();
    }

    /** Menu-closed callback. */
    public interface e_2 {
        void a();
    }

    private final NavigationMenu menu;
    private MenuListener listener;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new NavigationMenu(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FabSpeedDial);
        int menuId = a.getResourceId(R.styleable.FabSpeedDial_fabMenu, 0);
        a.recycle();
        if (menuId != 0) new MenuInflater(context).inflate(menuId, menu);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
    }

    public void setMenuListener(MenuListener listener) {
        this.listener = listener;
    }

    void openMenu() {
        if (listener != null && !listener.onPrepareMenu(menu)) return;
        final List<MenuItem> items = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(item);
                titles.add(item.getTitle());
            }
        }
        new AlertDialog.Builder(getContext())
                .setItems(titles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onMenuItemSelected(items.get(which));
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) listener.onMenuClosed();
                    }
                })
                .show();
    }
}
