// Stand-in for kobakei's material FAB speed dial, which no registry here serves: the members this
// app calls. A main button opens the menu given by app:fabMenu as labelled mini buttons.
package io.github.kobakei.materialfabspeeddial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class FabSpeedDial extends LinearLayout {
    public interface OnMenuItemClickListener {
        void onMenuItemClick(FloatingActionButton miniFab, TextView label, int itemId);
    }

    private final ArrayList<OnMenuItemClickListener> listeners = new ArrayList<>();
    private final LinearLayout items;
    private final FloatingActionButton main;
    private final int margin = (int) (16 * getResources().getDisplayMetrics().density);

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        items.setGravity(Gravity.END);
        items.setVisibility(GONE);
        addView(items, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FabSpeedDial);
        PopupMenu popup = new PopupMenu(context, this);
        popup.inflate(a.getResourceId(R.styleable.FabSpeedDial_fabMenu, 0));
        a.recycle();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            addItem(context, menu.getItem(i));
        }
        main = new FloatingActionButton(context);
        main.setImageResource(R.drawable.fab_open);
        main.setOnClickListener(v -> setOpen(items.getVisibility() != VISIBLE));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin / 2, margin, margin);
        addView(main, params);
    }

    private void addItem(Context context, MenuItem item) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(context);
        label.setText(item.getTitle());
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.WHITE);
        label.setPadding(margin / 2, margin / 4, margin / 2, margin / 4);
        FloatingActionButton mini = new FloatingActionButton(context);
        mini.setSize(FloatingActionButton.SIZE_MINI);
        mini.setOnClickListener(v -> {
            setOpen(false);
            for (OnMenuItemClickListener listener : new ArrayList<>(listeners)) {
                listener.onMenuItemClick(mini, label, item.getItemId());
            }
        });
        row.addView(label);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin / 2, margin / 4, margin + margin / 2, margin / 4);
        row.addView(mini, params);
        items.addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Opening or closing here only shows or hides the mini buttons at once and turns the main
     * button by a fixed 45 degrees, with no animation, whereas the library animates the mini
     * buttons in and out.
     */
    private void setOpen(boolean open) {
        items.setVisibility(open ? VISIBLE : GONE);
        main.setRotation(open ? 45 : 0);
    }

    public void addOnMenuItemClickListener(OnMenuItemClickListener listener) {
        listeners.add(listener);
    }
}
