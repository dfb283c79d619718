package com.mellelor.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import app.attrs.ProductPanel;

import ClientModels.Item;

import com.mellelor.pos.lib.AppPrefs;

/**
 * The main screen: a search field over the product panel. Whatever the panel picks, taps or
 * resolves from a scan opens on the item screen.
 */
public class ActMain extends Activity implements ProductPanel.PanelListener {

    private ProductPanel panel;
    private EditText searchEdit;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppPrefs.applyLanguage(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        panel = new ProductPanel(this, findViewById(android.R.id.content));
        panel.setStoreId(AppPrefs.getStoreId());
        panel.setListener(this);
        panel.reload();
        panel.restoreState(savedInstanceState);

        searchEdit = findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                panel.onSearchChanged(s.toString());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        panel.saveState(outState);
    }

    private void openItem(Item item) {
        startActivity(new Intent(this, ActItem.class)
                .putExtra("arg_object", item)
                .putExtra("arg_is_modification_base", item.hasModifications()));
    }

    /** A handled scan: the panel has cleared its query, and the field is emptied for the next scan too. */
    private void openScanned(Item item) {
        searchEdit.post(() -> searchEdit.setText(""));
        openItem(item);
    }

    @Override
    public void onQuantityChosen(Item product, int type, double quantity) {
        openScanned(product);
    }

    @Override
    public void onSearchEmpty(String query) {
    }

    @Override
    public void onProductMatched(Item product, int type, String sku) {
        openScanned(product);
    }

    @Override
    public void onProductSelected(Item product, int type) {
        // A negative type is a scan, a tapped row passes its position.
        if (type < 0) openScanned(product);
        else openItem(product);
    }

    @Override
    public void onProductPicked(Item item) {
        openItem(item);
    }

    @Override
    public void onGroupOpened(Item group) {
        openItem(group);
    }
}
