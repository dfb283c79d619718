/*
 * Shows one catalog item's details: name, description, categories, price, discount, status,
 * attributes, modifiers, groups, one row per cached discount entry, and an image. onCreateView
 * looks up the views, reads the item and a modification-base flag from the saved state (or, if
 * there is none, from the fragment arguments), and hands the item to bindItem. bindItem always
 * resets the views through clearViews and keeps its own Item built from the argument. It then
 * either lists the set's component items (modification base) or fills the normal price, status and
 * section lists. Image requests go through ImageLoader under TAG, which onStop cancels, and
 * ImageLoadCallback swaps the price view, image and progress bar around each request.
 */
package app.ui.detail;

import app.cache.DataCache;
import app.cache.NumberFormatter;

import ClientModels.Discount;
import ClientModels.Item;
import ClientModels.ProductOption;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.AppPrefs;
import com.mellelor.pos.lib.ImageLoader;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.Logger;
import pricing.ItemTotals;
import pricing.PriceCalculator;

public class ItemDetailFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = ItemDetailFragment.class.getSimpleName();

    /**
     * Both keys are used in the arguments bundle and in the saved-state bundle, so onCreateView
     * can read either one the same way.
     */
    private static final String ARG_OBJECT = "arg_object";
    private static final String ARG_IS_MODIFICATION_BASE = "arg_is_modification_base";

    /**
     * Null until bindItem gets a non-null item, and set back to null by clearViews. The render
     * methods dereference it without a check, so they only run after bindItem has set it.
     */
    private Item item;

    private TextView nameView, statusView, priceView, totalView, categoriesView, descriptionView, discountView;

    private View stockView;

    private ImageView imageView;
    private ProgressBar progressBar;

    /**
     * Read in onCreateView before bindItem is called, because bindItem branches on it. It is
     * written back in onSaveInstanceState and is false when the bundle lacks the key.
     */
    private boolean modificationBase;

    private View optionsSection, extrasSection, modifiersSection, groupsSection;
    private LinearLayout optionsContainer, extrasContainer, modifiersContainer, groupsContainer;

    private TextView noticeView;

    public ItemDetailFragment() {
    }

    /**
     * With null args no arguments are set, so onCreateView binds null and the screen shows only
     * placeholders.
     */
    public static ItemDetailFragment newInstance(Bundle args){
        ItemDetailFragment fragment = new ItemDetailFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();

        // A null view gives id 0, which does not match the back button id, so nothing is finished.
        final int id = view != null ? view.getId() : 0;
        if (id == R.id.back_button && activity != null) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment host, not
        // here.
        View fragmentView = inflater.inflate(R.layout.fragment_detail, container, false);

        nameView            = fragmentView.findViewById(R.id.item_name_label);
        statusView          = fragmentView.findViewById(R.id.status_label);

        imageView           = fragmentView.findViewById(R.id.item_image);
        progressBar         = fragmentView.findViewById(R.id.cy_progress);

        priceView           = fragmentView.findViewById(R.id.item_cost_label);
        totalView           = fragmentView.findViewById(R.id.item_final_cost_label);
        categoriesView      = fragmentView.findViewById(R.id.category_label);
        descriptionView     = fragmentView.findViewById(R.id.description_label);
        discountView        = fragmentView.findViewById(R.id.discount_text);

        stockView           = fragmentView.findViewById(R.id.in_stock_wrapper);

        optionsSection      = fragmentView.findViewById(R.id.options_layout);
        noticeView          = fragmentView.findViewById(R.id.notice_text);
        optionsContainer    = fragmentView.findViewById(R.id.options_list_wrapper);

        extrasSection       = fragmentView.findViewById(R.id.extras_layout);
        extrasContainer     = fragmentView.findViewById(R.id.extras_list_wrapper);

        modifiersSection    = fragmentView.findViewById(R.id.modifiers_layout);
        modifiersContainer  = fragmentView.findViewById(R.id.modifiers_list_wrapper);

        groupsSection       = fragmentView.findViewById(R.id.groups_layout);
        groupsContainer     = fragmentView.findViewById(R.id.groups_list_wrapper);

        fragmentView.findViewById(R.id.back_button).setOnClickListener(this);

        // Saved state wins over arguments. After recreation the bundle written by
        // onSaveInstanceState holds the item and flag, and the original arguments are not read.
        Bundle args;
        if (savedInstanceState == null)
            args = getArguments();
        else
            args = savedInstanceState;

        if (args != null) {
            modificationBase = args.getBoolean(ARG_IS_MODIFICATION_BASE, false);
            // getSerializable yields null when the key is missing, and bindItem(null) then only
            // clears the views.
            bindItem((Item) args.getSerializable(ARG_OBJECT));
        } else {
            bindItem(null);
        }

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no item is bound the key is left out, so a restore binds null and shows
        // placeholders.
        if (item != null) {
            outState.putSerializable(ARG_OBJECT, item);
        }

        outState.putBoolean(ARG_IS_MODIFICATION_BASE, modificationBase);
    }

    @Override
    public void onStop() {
        super.onStop();
        // bindItem and renderSetItems issue image requests under TAG, and the same tag is passed
        // here when the fragment stops.
        ImageLoader.cancel(TAG);
    }

    /**
     * Adds one "key: value" label per attribute; for example {"Color": "Red"} becomes "Color:
     * Red". The container is emptied first so rebinding does not duplicate rows. A null or empty
     * map hides the whole section.
     */
    private void renderExtras() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        extrasContainer.removeAllViews();
        if (item.getAttributes() != null && item.getAttributes().size() > 0) {
            extrasSection.setVisibility(View.VISIBLE);
            for (Map.Entry<String, String> entry : item.getAttributes().entrySet()) {
                TextView extraLabel = (TextView) inflater.inflate(R.layout.view_label, extrasContainer, false);
                extraLabel.setText(entry.getKey() + ": " + entry.getValue());
                extrasContainer.addView(extraLabel);
            }
        } else {
            extrasSection.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the bound item and the text labels to placeholders, shows the price view and stock
     * wrapper again, and hides the progress bar. Section visibility and list containers are not
     * touched here; each render method sets those itself.
     */
    public void clearViews() {
        item = null;

        final String placeholder = LibApp.getAppResources().getString(R.string.placeholder);
        nameView.setText(placeholder);
        statusView.setText(placeholder);

        imageView.setImageBitmap(null);

        priceView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        totalView.setText(placeholder);
        categoriesView.setText(placeholder);
        descriptionView.setText(placeholder);
        discountView.setText(placeholder);
        stockView.setVisibility(View.VISIBLE);
    }

    /**
     * Calls clearViews first so that views from a previous item never remain, then stores a new
     * Item constructed from the argument rather than the argument itself. A null argument leaves
     * only placeholders.
     */
    public void bindItem(Item newItem) {
        clearViews();

        if (newItem != null) {
            Resources res = LibApp.getAppResources();

            this.item = new Item(newItem);

            this.nameView.setText(item.getName());
            this.descriptionView.setText(item.getDescription());
            this.categoriesView.setText(NumberFormatter.join(item.getCategories(), ", "));

            // The modification-base path skips the status switch and the extras, modifiers, groups
            // and discount rows; renderSetItems sets the total, hides those sections and lists the
            // component items instead.
            if (modificationBase) {
                renderSetItems(res);
            } else {
                totalView.setText(NumberFormatter.formatNumber(item.getFinalPrice(), 2));
                // The discount is formatted with zero decimals and a "%" unit, while the final
                // price uses two decimals.
                discountView.setText(NumberFormatter.formatWithUnit(item.getDiscount(), 0, "%"));

                optionsSection.setVisibility(View.VISIBLE);

                // The stock wrapper is hidden only when the discount is exactly 0; otherwise it
                // stays visible as clearViews left it.
                if (item.getDiscount() == 0) {
                    stockView.setVisibility(View.GONE);
                }

                // INVENTORY and SET show both available and reserved counts. SERVICE shows
                // available only and hides the options section. Any other type is only logged, so
                // the status keeps its placeholder. renderOrderLines, called below, sets the
                // options section's visibility again from its own data.
                switch (item.getTypeInfo().getType()) {
                    case INVENTORY:
                        statusView.setText(
                                res.getString(R.string.available) + ": " + item.getAvailable()
                                        + "   " +
                                        res.getString(R.string.reserved) + ": " + item.getReserved()
                        );
                        break;
                    case SERVICE:
                        optionsSection.setVisibility(View.GONE);
                        statusView.setText(res.getString(R.string.available) + ": " + item.getAvailable());
                        break;
                    case SET:
                        statusView.setText(
                                res.getString(R.string.available) + ": " + item.getAvailable()
                                        + "   " +
                                        res.getString(R.string.reserved) + ": " + item.getReserved()
                        );
                        break;
                    default:
                        Logger.logMessage("default: " + item.getTypeInfo().getType().toString());
                        break;
                }

                // Each render method empties its own container before adding rows.
                // renderOrderLines and renderSetItems share optionsContainer.
                renderExtras();
                renderModifiers();
                renderGroups();
                renderOrderLines();

                // Loads the item's first image URL. The callback's constructor immediately hides
                // the price view, clears the image and shows the progress bar.
                ImageLoader.load(TAG, item.getImageUrl(0), new ImageLoadCallback(priceView, imageView, progressBar));
            }
        }
    }

    /**
     * Adds one row per modifier, with the name and the amount formatted to three decimals with the
     * option's unit. Inactive options are drawn in the inactive colour. getModifiers() must not
     * return null, since isEmpty is called on it directly.
     */
    private void renderModifiers() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        modifiersContainer.removeAllViews();
        if (!item.getModifiers().isEmpty()) {
            modifiersSection.setVisibility(View.VISIBLE);
            Iterator<ProductOption> iterator = item.getModifiers().values().iterator();
            while (iterator.hasNext()) {
                ProductOption option = iterator.next();
                View view = inflater.inflate(R.layout.view_description, modifiersContainer, false);
                TextView optionName = view.findViewById(R.id.opt_name_label);
                TextView optionCost = view.findViewById(R.id.opt_cost_label);
                optionName.setText(option.getName());
                optionCost.setText(NumberFormatter.formatWithUnit(option.getAmount().doubleValue(), 3, option.getUnit()));
                if (!option.isActive()) {
                    optionName.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorInactive));
                    optionCost.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorInactive));
                }
                modifiersContainer.addView(view);
            }
        } else {
            modifiersSection.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same row layout and amount formatting as renderModifiers, but never greys out a
     * row.
     */
    private void renderGroups() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        groupsContainer.removeAllViews();
        if (!item.getGroups().isEmpty()) {
            groupsSection.setVisibility(View.VISIBLE);
            Iterator<ProductOption> iterator = item.getGroups().values().iterator();
            while (iterator.hasNext()) {
                ProductOption option = iterator.next();
                View view = inflater.inflate(R.layout.view_description, groupsContainer, false);
                TextView optionName = view.findViewById(R.id.opt_name_label);
                TextView optionCost = view.findViewById(R.id.opt_cost_label);
                optionName.setText(option.getName());
                optionCost.setText(NumberFormatter.formatWithUnit(option.getAmount().doubleValue(), 3, option.getUnit()));
                groupsContainer.addView(view);
            }
        } else {
            groupsSection.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the cached items that share this item's modification key and prices them for the
     * current store id. When ItemTotals reports a price range, the two-decimal total is wrapped in
     * the from_price string; without a range it is shown as is, for example 12.5 becomes "12.50".
     */
    private void renderSetItems(final Resources res) {
        List<Item> setItems = DataCache.getProductsByKey(item.getModificationKey());

        final String storeId = AppPrefs.getStoreId();

        // 1 - total cost
        List variants = PriceCalculator.getPrices(setItems);
        final double total = ItemTotals.getTotal(variants, storeId);
        String formatedTotal = NumberFormatter.formatNumber(total, 2);
        formatedTotal = ItemTotals.hasPriceRange(variants, storeId)
                ? res.getString(R.string.from_price, formatedTotal)
                : formatedTotal;
        totalView.setText(formatedTotal);

        // 2 - status line
        statusView.setVisibility(View.GONE);
        // The stock wrapper and status line are meaningless for a set as a whole, so both are
        // hidden.
        stockView.setVisibility(View.GONE);

        // 3 - hide unused sections
        extrasSection.setVisibility(View.GONE);
        modifiersSection.setVisibility(View.GONE);
        groupsSection.setVisibility(View.GONE);

        // 4 - show message
        if (noticeView != null) {
            // The null check covers a layout without notice_text, since findViewById returns null
            // when the id is absent.
            noticeView.setText(R.string.set_component_items);
        }

        // 5 - show child items
        optionsSection.setVisibility(View.VISIBLE);
        optionsContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Each row label is the component's attribute values joined with " · " (for example values
        // M and Red give "M · Red"), falling back to the name when that join is empty. The cost
        // line shows the store stock to three decimals with its unit, then the store price to two
        // decimals. Stock at or below 0 greys out the row.
        for (Item it : setItems) {
            View view = inflater.inflate(R.layout.view_description, optionsContainer, false);
            TextView optionName = view.findViewById(R.id.opt_name_label);
            TextView optionCost = view.findViewById(R.id.opt_cost_label);
            String desc = TextUtils.join(" · ", it.getAttributes().values());
            if (TextUtils.isEmpty(desc)) {
                desc = it.getName();
            }

            optionName.setText(desc);
            optionCost.setText(NumberFormatter.formatWithUnit(it.getStock(storeId), 3, it.getUnit())
                    + " · " + NumberFormatter.formatNumber(it.getPrice(storeId), 2));

            if (it.getStock(storeId) <= 0) {
                int inactiveColor = ContextCompat.getColor(getActivity(), R.color.colorInactive);
                optionName.setTextColor(inactiveColor);
                optionCost.setTextColor(inactiveColor);
            }

            optionsContainer.addView(view);
        }

        // With no components an empty URL is still passed instead of skipping the load. Hiding the
        // progress bar shown by the callback's constructor is left to the callback.
        ImageLoader.load(TAG, setItems.isEmpty() ? "" : setItems.get(0).getImageUrl(0), new ImageLoadCallback(priceView, imageView, progressBar));
    }

    /**
     * Adds one row per cached Discount, labelled with its name. The right-hand text depends on the
     * bound item's type. INVENTORY, SET without variants, and any unlisted type show item.getStock
     * for that entry's id, to three decimals with the item's unit. SERVICE, SET with variants and
     * GROUP show the placeholder. An empty list hides the section.
     */
    private void renderOrderLines() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        optionsContainer.removeAllViews();

        List<Discount> orderLines = DataCache.getDiscounts();

        if (!orderLines.isEmpty()) {
            optionsSection.setVisibility(View.VISIBLE);

            for (Discount it : orderLines) {
                View view = inflater.inflate(R.layout.view_description, optionsContainer, false);
                TextView oName = view.findViewById(R.id.opt_name_label);
                TextView oCost = view.findViewById(R.id.opt_cost_label);

                oName.setText(it.getName());

                switch (item.getTypeInfo().getType()) {
                    case INVENTORY:
                        oCost.setText(NumberFormatter.formatWithUnit(item.getStock(it.getId()), 3, item.getUnit()));
                        break;
                    case SERVICE:
                        oCost.setText(R.string.placeholder);
                        break;
                    case SET:
                        if (item.hasVariants()) {
                            oCost.setText(R.string.placeholder);
                        } else {
                            oCost.setText(NumberFormatter.formatWithUnit(item.getStock(it.getId()), 3, item.getUnit()));
                        }
                        break;
                    case GROUP:
                        oCost.setText(R.string.placeholder);
                        // For GROUP the section is hidden, although rows are still added to the
                        // container.
                        optionsSection.setVisibility(View.GONE);
                        break;
                    default:
                        oCost.setText(NumberFormatter.formatWithUnit(item.getStock(it.getId()), 3, item.getUnit()));
                        break;
                }

                optionsContainer.addView(view);
            }
        } else {
            optionsSection.setVisibility(View.GONE);
        }
    }

    /**
     * Being a static nested class, it holds no implicit reference to the fragment, only the three
     * views passed in. After the first result is applied, those references are dropped.
     */
    private static class ImageLoadCallback implements ImageLoader.ImageLoadListener {

        private TextView placeholderView;
        private ImageView imageView;
        private ProgressBar progressView;

        ImageLoadCallback(TextView placeholderView, ImageView imageView, ProgressBar progressView) {
            this.placeholderView = placeholderView;
            this.imageView = imageView;
            this.progressView = progressView;

            this.placeholderView.setVisibility(View.GONE);
            this.imageView.setImageBitmap(null);
            this.progressView.setVisibility(View.VISIBLE);
        }

        private void clearReferences() {
            this.placeholderView = null;
            this.imageView = null;
            this.progressView = null;
        }

        public void showBitmap(Bitmap bitmap) {
            // A null bitmap counts as no image, so the placeholder view, which is the price label,
            // is shown again.
            this.placeholderView.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            this.imageView.setImageBitmap(bitmap);
            this.progressView.setVisibility(View.GONE);
            clearReferences();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logException(error);
            this.placeholderView.setVisibility(View.VISIBLE);
            this.imageView.setImageBitmap(null);
            this.progressView.setVisibility(View.GONE);
            clearReferences();
        }

        @Override
        public void onResponse(Object response) {
            // The response is cast to Bitmap; any other type would throw ClassCastException here.
            showBitmap((Bitmap) response);
        }
    }
}
