/*
 * Drives a product picker panel. It keeps an unfiltered product list from DataCache and filters it
 * by tab, category, group path, stock and search text. The result goes to a RecyclerView shown as
 * a grid or a list. A query is tried on the UI thread as a weight barcode, then a marked code,
 * then a name match; a single scan hit goes to the PanelListener and the list is reset, while no
 * hit starts a background SearchTask. Typing can be debounced through DelayedRefreshTask, and
 * saveState/restoreState carry the tab, category and group path across recreation.
 */
package app.attrs;

import app.cache.BarcodeValidator;
import app.cache.DataCache;
import app.cache.ErrorFeedback;
import app.cache.NumberFormatter;

import scan.CodeParser;

import ClientModels.Category;
import ClientModels.Item;

import catalog.ItemType;

import logging.Logger;

import pricing.ItemTotals;
import pricing.PriceCalculator;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.AppPrefs;
import com.mellelor.pos.lib.CodeMatcher;
import com.mellelor.pos.lib.ImageLoader;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProductPanel
    implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        TabLayout.OnTabSelectedListener {
  /**
   * Bundle keys shared by saveState and restoreState; both sides must use the same strings or the
   * restored tab, category and path are lost.
   */
  private static final String KEY_SELECTED_CATEGORY =
      "com.mellelor.pos.PanelProducts.KEY_SELECTED_CATEGORY";
  private static final String KEY_PATH_LIST = "com.mellelor.pos.PanelProducts.KEY_PATH_LIST";
  private static final String KEY_TAB_POSITION = "com.mellelor.pos.PanelProducts.KEY_TAB_POSITION";

  /**
   * Unfiltered source list for the current tab, category or group. search rebuilds
   * displayedProducts from it, so setProducts is the only way new rows enter the panel.
   */
  private List allProducts;
  private List categories;
  /**
   * Distance in pixels that the list slides in show and hide. It comes from a dimension on large
   * screens and is otherwise measured after the first layout, so it is 0 until the posted
   * measurePanel has run.
   */
  private int panelHeight;
  /**
   * Rows handed to productAdapter by showResults; search clears and refills it on every call.
   */
  private List displayedProducts;
  /**
   * Groups opened on tab 2, root first. openGroup trims it and appends to it, and PathAdapter
   * shows a copy of it as breadcrumbs.
   */
  private ArrayList pathStack;
  /**
   * True between a searchDelayed call and the next search, so onSearchChanged searches at once
   * even when the text has not changed.
   */
  private volatile boolean delayedSearch;
  /**
   * Time of the latest search or searchDelayed call. DelayedRefreshTask reads it from its worker
   * thread to wait until input has paused for the whole delay.
   */
  private volatile long lastSearchTime;
  private boolean showEmptyQty;
  /**
   * 0 products, 1 categories, 2 group path, as set by applyTab; search and searchDelayed pick list
   * visibility from it.
   */
  private int selectedTab;
  private volatile String searchQuery;
  private String storeId;
  private Category selectedCategory;

  /**
   * Set while show or hide runs, so a second call returns at once instead of starting a competing
   * animation. Every end and cancel callback clears it.
   */
  private volatile boolean animating;
  private Context context;
  private PanelListener listener;

  private View panelView;
  private View searchContainer;
  private RecyclerView productList;
  private GridLayoutManager categoryLayout;
  private RecyclerView.LayoutManager productLayout;
  private LinearLayoutManager pathLayout;
  private RecyclerView categoryList;
  private ToggleButton toggleButton;
  private TabLayout tabLayout;
  private View categoryHeader;
  private View pathContainer;
  private TextView categoryTitle;
  private RecyclerView pathListView;

  private ProductsAdapter productAdapter;
  private CategoryAdapter categoryAdapter;
  private PathAdapter pathAdapter;

  /**
   * Runnable posted by scheduleRefresh. It is kept so that cancelRefresh can remove it and
   * showResults can drop a refresh that newer rows have made stale.
   */
  private Runnable pendingRefresh;
  /**
   * Background search for the current query; each search cancels and replaces it.
   */
  private SearchTask searchTask;
  /**
   * Debounce task from searchDelayed; a newer search or searchDelayed cancels it.
   */
  private DelayedRefreshTask delayTask;

  /**
   * Every view is looked up from pView, so the layout must contain all ids used here. Adapters,
   * layout managers and listeners are wired before selectTab(0) at the end. That call goes through
   * the tab listener to applyTab, which loads the products tab, so the tab listener must be
   * registered before it.
   */
  public ProductPanel(@NonNull Context pContext, @NonNull View pView) {
    context = pContext;

    SharedPreferences prefs = LibApp.getPreferences();
    Resources res = pContext.getResources();

    allProducts = new ArrayList<Item>();
    displayedProducts = new ArrayList<Item>();
    categories = new ArrayList<Category>();
    pathStack = new ArrayList<Item>();

    panelView = pView.findViewById(R.id.product_panel);
    productList = pView.findViewById(R.id.products_list);
    productList.setHasFixedSize(true);

    // List mode uses one vertical column with dividers; grid mode takes its column count from
    // products_column_num.
    if (AppPrefs.isCatalogList()) {
      productLayout = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
      productList.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
    } else {
      productLayout = new GridLayoutManager(context, res.getInteger(R.integer.products_column_num));
    }

    productList.setLayoutManager(productLayout);

    // Scroll-to-hide exists only where the toggle button is active, the same condition the toggle
    // setup below uses.
    if (!AppPrefs.isLargeScreen() || AppPrefs.isShtrihPos()) {
      productList.addOnScrollListener(
              new RecyclerView.OnScrollListener() {
                // Armed by a drag that begins when the list cannot scroll further down; any real
                // scroll clears it. Example: at the end of the list the user drags, the state
                // becomes DRAGGING and pendingHide is set. Nothing moves, so onScrolled does not
                // clear it, and the next state change on release calls hide.
                private boolean pendingHide = false;

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                  super.onScrollStateChanged(recyclerView, newState);

                  if (!recyclerView.canScrollVertically(1)) {
                    if (pendingHide) {
                      hide();
                      pendingHide = false;
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                      pendingHide = true;
                    }
                  }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                  super.onScrolled(recyclerView, dx, dy);

                  pendingHide = false;
                }
              });
    }

    // Taps on group rows come back here through the adapter's ItemClickListener and open that
    // group on the path.
    productAdapter = new ProductsAdapter(pContext, displayedProducts);
    productAdapter.setItemClickListener(
        new ProductsAdapter.ItemClickListener() {
          @Override
          public void onItemClick(@Nullable Item pItem) {
            ProductPanel.this.openGroup(pItem);
          }
        });

    RecyclerView.LayoutManager layoutManager = productLayout;
    if (layoutManager instanceof GridLayoutManager) {
      final GridLayoutManager gridLayout = (GridLayoutManager) layoutManager;

      ((GridLayoutManager) layoutManager)
              .setSpanSizeLookup(
                      new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                          int result = 1;

                          Item item = productAdapter.getItem(position);
                          // Rows of type NONE take the span from gridLayout.getSpanCount() instead of the
                          // default single cell. The position lookup goes through the adapter, so
                          // it must match the rows the adapter holds, blank rows included.
                          if (item != null && item.getTypeInfo().getType() == ItemType.NONE) {
                            result = gridLayout.getSpanCount();
                          }

                          return result;
                        }
                      });
    }

    productList.setAdapter(productAdapter);

    // The category grid uses the same column count as the product grid.
    categoryLayout = new GridLayoutManager(context, res.getInteger(R.integer.products_column_num));

    categoryList = (RecyclerView) pView.findViewById(R.id.categories_list);
    categoryList.setHasFixedSize(true);
    categoryList.setLayoutManager(categoryLayout);

    // CategoryAdapter keeps its own copy of the list, so every change must be pushed to it through
    // setCategories.
    categoryAdapter = new CategoryAdapter(pContext, categories);
    categoryAdapter.setListener(
        new CategoryAdapter.CategoryClickListener() {
          public void onCategoryClick(Category pInfo) {
            ProductPanel.this.onCategoryClick(pInfo);
          }
        });

    categoryList.setAdapter(categoryAdapter);

    toggleButton = (ToggleButton) pView.findViewById(R.id.toggle_button);
    // The toggle drives show and hide on small screens or when isShtrihPos is true. On other
    // screens it is removed from the layout.
    if (!AppPrefs.isLargeScreen() || AppPrefs.isShtrihPos()) {
      toggleButton.setOnCheckedChangeListener(this);
    } else {
      toggleButton.setVisibility(View.GONE);
    }

    // The slide distance is fixed on large screens. Elsewhere it is read in a posted runnable,
    // because getHeight returns 0 before the list has been measured.
    if (AppPrefs.isLargeScreen() && !AppPrefs.isShtrihPos()) {
      panelHeight = context.getResources().getDimensionPixelSize(R.dimen.temp_panel_height);
    } else {
      productList.post(
          new Runnable() {
            @Override
            public void run() {
              ProductPanel.this.measurePanel();
            }
          });
    }

    // Without preferences, storeId stays null and showEmptyQty stays false, the field defaults.
    if (prefs != null) {
      storeId = prefs.getString("pref_store_id", "");
      showEmptyQty = prefs.getBoolean("pref_empty_qty", true);
    }

    searchContainer = pView.findViewById(R.id.search_masking);
    tabLayout = (TabLayout) pView.findViewById(R.id.tab_layout);
    tabLayout.addOnTabSelectedListener(this);
    categoryHeader = pView.findViewById(R.id.category_header);
    categoryTitle = (TextView) pView.findViewById(R.id.category_title);
    View cancelButton = pView.findViewById(R.id.products_list_cancel_button);
    cancelButton.setOnClickListener(this);

    pathLayout = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);

    pathContainer = pView.findViewById(R.id.path_container);
    pathListView = (RecyclerView) pView.findViewById(R.id.path_list);
    pathListView.setHasFixedSize(true);
    pathListView.setLayoutManager(pathLayout);

    // PathAdapter also copies the list it is given, so openGroup calls setPaths after every change
    // to pathStack.
    pathAdapter = new PathAdapter(context, pathStack);
    pathAdapter.setListener(
        new PathAdapter.PathClickListener() {
          public void onPathItemClick(Item pItem) {
            ProductPanel.this.onPathClick(pItem);
          }
        });

    pathListView.setAdapter(pathAdapter);
    View pathCancelButton = pView.findViewById(R.id.path_cancel_button);
    pathCancelButton.setOnClickListener(this);

    selectTab(0);
  }

  /**
   * The adapter holds the same listener because row taps report products straight to it, without
   * passing through this class.
   */
  public void setListener(@Nullable PanelListener pListener) {
    listener = pListener;
    productAdapter.setPanelListener(listener);
  }

  /**
   * Stock and prices depend on the store. The adapter is told to rebind, and the current query
   * runs again so the stock filter uses the new store.
   */
  public void setStoreId(@Nullable String pStoreId) {
    storeId = pStoreId;
    productAdapter.setStoreId(storeId);
    search(searchQuery);
  }

  /**
   * Changing the stock filter reruns the current query so hidden or shown rows update at once.
   */
  public void setShowEmptyQty(boolean pShow) {

    showEmptyQty = pShow;
    search(searchQuery);
  }

  /**
   * Copies the references, so later changes to the caller's list do not reach the panel, then
   * reruns the current query to rebuild displayedProducts. A null list leaves the panel empty.
   */
  public void setProducts(List pProducts) {
    allProducts.clear();
    displayedProducts.clear();

    if (pProducts != null) {
      allProducts.addAll(pProducts);
    }

    search(searchQuery);
  }

  /**
   * Only categories whose isActive is true are kept; the adapter and the current search are then
   * refreshed.
   */
  public void setCategories(List pCategories) {
    categories.clear();

    if (pCategories != null) {
      List items = new ArrayList<Category>();

      for (Object element : pCategories) {
        Category category = (Category) element;
        if (category.isActive()) {
          items.add(category);
        }
      }

      categories.addAll(items);
    }

    categoryAdapter.setCategories(categories);

    search(searchQuery);
  }

  /**
   * A null searchQuery is first turned into an empty string. A null pQuery therefore never counts
   * as current, while an empty pQuery does after any reset that clears the query.
   */
  public synchronized boolean isCurrentQuery(@Nullable String pQuery) {
    if (searchQuery == null) {
      searchQuery = "";
    }

    return searchQuery.equals(pQuery);
  }

  /**
   * Runs on text changes. A search runs when the text differs from the last one. While a
   * searchDelayed call is pending it also runs for the same text, which cancels the delay and
   * searches at once.
   */
  public synchronized void onSearchChanged(@Nullable String pQuery) {
    if (delayedSearch || !isCurrentQuery(pQuery)) {
      search(pQuery);
    }
  }

  /**
   * Rebuilds displayedProducts for pQuery. An empty query shows the tab's list, stock-filtered
   * unless showEmptyQty is set. Otherwise the query is tried in turn as a weight barcode, a marked
   * code and a name match, each step only when the earlier ones found nothing. A single scan hit
   * goes to the listener and the list is reset; no hit starts SearchTask.
   */
  public synchronized void search(@Nullable String pQuery) {

    boolean weightBarcodeFound = false;
    String markedCode = "";
    boolean barcodeMatched = false;

    double quantity = 0;
    // The new timestamp makes a running DelayedRefreshTask keep waiting. The flag is cleared
    // because this call is the search it was waiting for.
    lastSearchTime = System.currentTimeMillis();
    searchQuery = pQuery;
    delayedSearch = false;

    // A pending debounce is dropped because this search already uses the newest text.
    if (delayTask != null) {
      delayTask.cancel(true);
      delayTask = null;
    }
    // Only one background search runs at a time: one still running belongs to an older query, and
    // its late results must not replace these.
    if (searchTask != null) {
      searchTask.cancel(true);
      searchTask = null;
    }

    displayedProducts.clear();

    // Tab 1 shows the category grid until a category is picked, then that category's products.
    if (TextUtils.isEmpty(pQuery)) {
      searchContainer.setVisibility(View.VISIBLE);

      switch (selectedTab) {
        case 0:
          productList.setVisibility(View.VISIBLE);
          categoryList.setVisibility(View.GONE);
          break;
        case 1:
          if (selectedCategory != null) {
            productList.setVisibility(View.VISIBLE);
            categoryList.setVisibility(View.GONE);
          } else {
            productList.setVisibility(View.GONE);
            categoryList.setVisibility(View.VISIBLE);
          }
          break;
        case 2:
          productList.setVisibility(View.VISIBLE);
          categoryList.setVisibility(View.GONE);
          break;
      }

      // Stock filter: services, groups, items with positive stock in storeId and always-available
      // items pass. The same test is repeated in each search step and in SearchTask.
      if (showEmptyQty) {
        displayedProducts.addAll(allProducts);
      } else {
        for (Object allProduct : allProducts) {
          Item product = (Item) allProduct;
          if ((product.getTypeInfo().getType() == ItemType.SERVICE)
              || (product.getTypeInfo().getType() == ItemType.GROUP)
              || (product.getStock(storeId) > 0)
              || product.isAlwaysAvailable()) {
            displayedProducts.add(product);
          }
        }
      }
    } else {
      searchContainer.setVisibility(View.GONE);

      productList.setVisibility(View.VISIBLE);
      categoryList.setVisibility(View.GONE);

      if (displayedProducts.isEmpty()) {
        // Check for 13-digit weight/price barcodes
      /*
          Two-digit prefix
          Five-digit plucode
          Five-digit weight/price
          One-digit control
      */

        String plucode;
        String weightDigits;
        // Example: a 13-character query that starts with the configured prefix and passes
        // BarcodeValidator, with characters 7 to 11 reading 01250, gives num 1250 and quantity
        // 1.25. Characters 2 to 6 are looked up in DataCache, and only the first hit is used.
        if (pQuery.startsWith(AppPrefs.getPlucodePrefix())
            && pQuery.length() == 13
            && BarcodeValidator.isValid(pQuery)) {
          weightDigits = pQuery.substring(7, 12);

          int num = NumberFormatter.parseInt(weightDigits, 0);
          // A value of 0 or below skips the weight path, and the later steps then try the same
          // query.
          if (num > 0) {
            quantity = NumberFormatter.round(((double) num) / 1000d, 3);
            plucode = pQuery.substring(2, 7);
            List plucodeProducts = DataCache.getSubcategoriesByName(plucode);
            if ((plucodeProducts != null) && !plucodeProducts.isEmpty()) {
              Item item = (Item) plucodeProducts.get(0);
              if (showEmptyQty) {
                weightBarcodeFound = true;
                displayedProducts.add(item);
              } else if ((item.getTypeInfo().getType() == ItemType.SERVICE)
                  || (item.getTypeInfo().getType() == ItemType.GROUP)
                  || (item.getStock(storeId) > 0)
                  || item.isAlwaysAvailable()) {
                weightBarcodeFound = true;
                displayedProducts.add(item);
              }
            }
          }
        }
      }

      // Check for codes parsed from scans longer than 14 characters
      String matchedCode = "";
      // This step runs only for queries longer than 14 characters. An item counts only if isMarked
      // is true and its code mask accepts the whole query. markedCode is set only when an item is
      // actually added, so the single-hit check below knows that the hit came from this step.
      if (displayedProducts.isEmpty()) {
        if (pQuery.length() > 14) {
          matchedCode = CodeParser.extract(pQuery);
        }

        if (!matchedCode.isEmpty()) {
          List codeProducts = DataCache.getCategoriesByName(matchedCode);
          if ((codeProducts != null) && !codeProducts.isEmpty()) {
            for (Object codeProduct : codeProducts) {
              Item item = (Item) codeProduct;
              if (item != null) {
                if (item.isMarked()) {
                  if (CodeMatcher.check(item.getCodeMask(), pQuery).isValid()) {
                    if (showEmptyQty) {
                      markedCode = matchedCode;
                      displayedProducts.add(item);
                    } else if ((item.getTypeInfo().getType() == ItemType.SERVICE)
                        || (item.getTypeInfo().getType() == ItemType.GROUP)
                        || (item.getStock(storeId) > 0)
                        || item.isAlwaysAvailable()) {
                      markedCode = matchedCode;
                      displayedProducts.add(item);
                    }
                  }
                }
              }
            }
          }
        }
      }

      // Check for products matching the query
      if (displayedProducts.isEmpty()) {
        // Candidates come from DataCache, and each must also pass matchesQuery and the stock
        // filter.
        List itemProducts = DataCache.getCategoriesByName(pQuery);
        if ((itemProducts != null) && !itemProducts.isEmpty()) {
          for (Object itemProduct : itemProducts) {
            Item item = (Item) itemProduct;
            if (item != null) {
              if (item.matchesQuery(pQuery)) {
                if (showEmptyQty) {
                  displayedProducts.add(item);
                } else if ((item.getTypeInfo().getType() == ItemType.SERVICE)
                    || (item.getTypeInfo().getType() == ItemType.GROUP)
                    || (item.getStock(storeId) > 0)
                    || item.isAlwaysAvailable()) {
                  displayedProducts.add(item);
                }
              }
            }
          }
        }
      }

      // Scan handling applies only to exactly one hit; several hits are just listed. These
      // listener calls pass negative type values, whereas a row tap in ItemClickHelper passes a
      // position of 0 or more.
      if (displayedProducts.size() == 1) {
        Item product = (Item) displayedProducts.get(0);
        if (weightBarcodeFound) {
          if (listener != null) {
            listener.onQuantityChosen(product, -4, quantity);
          }
        } else if ((markedCode != null) && !markedCode.isEmpty()) {
          if (listener != null) {
            listener.onProductMatched(product, -3, pQuery);
          }
        } else if (product.matchesBarcode(pQuery)) {
          if (listener != null) {
            listener.onProductSelected(product, -2);
          }
          barcodeMatched = true;
        }

        // The query is cleared so that the background search below is skipped, and the unfiltered
        // list is put back in place of the one hit.
        if (weightBarcodeFound || (markedCode != null) && !markedCode.isEmpty() || barcodeMatched) {
          displayedProducts.clear();
          displayedProducts.addAll(allProducts);

          searchContainer.setVisibility(View.VISIBLE);
          switch (selectedTab) {
            case 0:
              productList.setVisibility(View.VISIBLE);
              categoryList.setVisibility(View.GONE);
              break;
            case 1:
              productList.setVisibility(View.GONE);
              categoryList.setVisibility(View.VISIBLE);
              break;
            case 2:
              productList.setVisibility(View.VISIBLE);
              categoryList.setVisibility(View.GONE);
              break;
          }
          searchQuery = "";
        }
      }
    }

    // Search all products in the background if nothing was found
    if (!TextUtils.isEmpty(searchQuery) && displayedProducts.isEmpty()) {
      // searchQuery is checked, not pQuery, so a handled scan, which cleared it, never reaches the
      // background search.
      searchTask = new SearchTask(this, searchQuery);
      searchTask.execute(new Void[0]);
    } else {
      // The panel opens only for a typed query with no scan hit; after a scan it stays as it is.
      boolean showPanel =
          !barcodeMatched
              && !((markedCode != null) && !markedCode.isEmpty())
              && !weightBarcodeFound
              && !TextUtils.isEmpty(pQuery);

      // Scan hits delay the redisplay by one second through scheduleRefresh, so the adapter keeps
      // its old rows until then. Other results are shown at once.
      if (!weightBarcodeFound && ((markedCode == null) || markedCode.isEmpty()) && !barcodeMatched) {
        showResults(null, showPanel, false);
      } else {
        scheduleRefresh();
      }
    }
  }

  /**
   * Debounced search. It switches list visibility now, records the text and starts
   * DelayedRefreshTask, which calls search once no newer call has come within pDelay milliseconds.
   * Each call replaces the previous task, so fast typing ends in one search. A SearchTask that is
   * already running is left alone here; the later search cancels it.
   */
  public void searchDelayed(@Nullable String pQuery, long pDelay) {
    if (TextUtils.isEmpty(pQuery)) {
      searchContainer.setVisibility(View.VISIBLE);
      switch (selectedTab) {
        case 0:
          productList.setVisibility(View.VISIBLE);
          categoryList.setVisibility(View.GONE);
          break;
        case 1:
          productList.setVisibility(View.GONE);
          categoryList.setVisibility(View.VISIBLE);
          break;
        case 2:
          productList.setVisibility(View.VISIBLE);
          categoryList.setVisibility(View.GONE);
          break;
      }
    } else {
      searchContainer.setVisibility(View.GONE);

      productList.setVisibility(View.VISIBLE);
      categoryList.setVisibility(View.GONE);
    }

    lastSearchTime = System.currentTimeMillis();
    searchQuery = pQuery;
    delayedSearch = true;

    if (delayTask != null) {
      delayTask.cancel(true);
      delayTask = null;
    }

    delayTask = new DelayedRefreshTask(this, pDelay);
    delayTask.execute(new Void[0]);
  }

  /**
   * Slides productList from -panelHeight to 0 over 300 ms. End and cancel both reset Y, check the
   * toggle and clear animating, so the guard cannot stay set after a cancelled animation. Checking
   * the toggle calls onCheckedChanged, which does nothing because the panel is already visible.
   */
  public void show() {

    if (animating) {
      return;
    }

    animating = true;

    boolean startShow = (panelView.getVisibility() != View.VISIBLE);
    panelView.setVisibility(View.VISIBLE);
    searchContainer.setVisibility(View.VISIBLE);

    float startY = productList.getY();
    // The offset is applied only when the panel was hidden and the list sits at 0. A show on a
    // visible panel starts from the list's current Y.
    if (startShow && (startY == 0)) { // show panel smoothly
      startY = -panelHeight;
      productList.setY(startY);
    }

    ObjectAnimator animator =
        ObjectAnimator.ofFloat(productList, View.TRANSLATION_Y, startY, 0);
    animator.setDuration(300);
    animator.addListener(
        new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator pAnimator) {}

          @Override
          public void onAnimationEnd(Animator pAnimator) {
            productList.setY(0);
            panelView.setVisibility(View.VISIBLE);
            toggleButton.setChecked(true);
            animating = false;
          }

          @Override
          public void onAnimationCancel(Animator pAnimator) {
            productList.setY(0);
            panelView.setVisibility(View.VISIBLE);
            toggleButton.setChecked(true);
            animating = false;
          }

          @Override
          public void onAnimationRepeat(Animator pAnimator) {}
        });

    animator.start();
  }

  /**
   * Slides the list up by panelHeight, then hides the panel and resets Y to 0 so the next show can
   * apply its own offset. The panel is made visible first so the slide can be seen. Unchecking the
   * toggle at the end calls onCheckedChanged, which skips hide because the panel is already GONE.
   */
  public void hide() {

    if (animating) {
      return;
    }

    animating = true;

    panelView.setVisibility(View.VISIBLE);
    searchContainer.setVisibility(View.GONE);

    float startY = productList.getY();
    // A list left at -panelHeight is moved back to 0 so the animation has a distance to cover.
    if (startY == -panelHeight) {
      startY = 0;
      productList.setY(startY);
    }

    ObjectAnimator animator =
        ObjectAnimator.ofFloat(productList, View.TRANSLATION_Y, startY, -panelHeight);
    animator.setDuration(300);
    animator.addListener(
        new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator pAnimator) {}

          @Override
          public void onAnimationEnd(Animator pAnimator) {
            productList.setY(0);
            panelView.setVisibility(View.GONE);

            toggleButton.setChecked(false);
            animating = false;
          }

          @Override
          public void onAnimationCancel(Animator pAnimator) {
            productList.setY(0);
            panelView.setVisibility(View.GONE);

            toggleButton.setChecked(false);
            animating = false;
          }

          @Override
          public void onAnimationRepeat(Animator pAnimator) {}
        });

    animator.start();
  }

  /**
   * Reloads active categories from DataCache and rebuilds the current tab, which clears the query,
   * category header and path. It then slides the panel in.
   */
  public void reload() {
    setCategories(DataCache.getStoreList());

    applyTab(selectedTab);

    show();
  }

  public void refresh() {
    search(this.searchQuery);
  }

  /** Refreshes the results one second after a scanned product was handled. */
  private void scheduleRefresh() {
    // An earlier pending refresh is removed so that only one runs.
    cancelRefresh();

    pendingRefresh =
        new Runnable() {
          @Override
          public void run() {
            runDelayedRefresh();
          }
        };

    productList.postDelayed(pendingRefresh, 1000);
  }

  /**
   * Removing the runnable from the list's queue is the only way to stop it; pendingRefresh is
   * nulled so the next call does not remove it twice.
   */
  private void cancelRefresh() {
    if (pendingRefresh != null) {
      productList.removeCallbacks(pendingRefresh);
      pendingRefresh = null;
    }
  }

  /**
   * Runs one second after a handled scan, unless showResults cancelled it first.
   */
  private void runDelayedRefresh() {
    pendingRefresh = null;
    // After a handled scan the query is cleared, and the tab's list is rebuilt with its stock filter.
    if (TextUtils.isEmpty(searchQuery)) {
      search(searchQuery);
    } else {
      showResults(null, false, false);
    }
  }

  /**
   * Last step of every display path. A non-null list replaces displayedProducts; null keeps the
   * list built by search. Any pending refresh is cancelled because these rows are newer. With
   * pNotifyIfEmpty and no rows, a toast and ErrorFeedback are raised and the query goes to
   * onSearchEmpty.
   */
  public void showResults(
      @Nullable List pSearchResults, boolean pShowPanel, boolean pNotifyIfEmpty) {
    cancelRefresh();

    if (pSearchResults != null) {
      displayedProducts.clear();
      displayedProducts.addAll(pSearchResults);
    }

    if (pNotifyIfEmpty && displayedProducts.isEmpty()) {
      // Failures of the toast or the feedback are caught and printed, so the empty-result callback
      // below still runs.
      try {
        AppPrefs.showToastRes(context, R.string.product_panel_no_results, Toast.LENGTH_SHORT);
        ErrorFeedback.signal(context);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      if (listener != null) {
        listener.onSearchEmpty(searchQuery != null ? searchQuery : "");
      }
    }

    List updatedProductItems;
    // With no query and modifications enabled, PriceCalculator.groupModifications regroups the
    // rows before display; search results are shown ungrouped.
    if (AppPrefs.isProductModificationEnabled() && TextUtils.isEmpty(searchQuery)) {
      updatedProductItems = PriceCalculator.groupModifications(displayedProducts);
    } else {
      updatedProductItems = displayedProducts;
    }

    // The adapter may insert a blank row into the list it is given, which here can be
    // displayedProducts itself.
    productAdapter.updateItems(updatedProductItems);

    if (pShowPanel && !isVisible()) {
      show();
    }
  }

  /**
   * Like reload but with a given list and without sliding the panel in.
   */
  public void reloadCategories(@Nullable List pCategories) {
    setCategories(pCategories);
    applyTab(selectedTab);
  }

  /**
   * Resets shared views before the tab-specific method: the tab bar shows, and the category header
   * and path bar hide. The cleared query makes each branch's setProducts show the tab's whole
   * list.
   */
  private void applyTab(int pTab) {
    selectedTab = pTab;
    searchQuery = "";

    tabLayout.setVisibility(View.VISIBLE);
    categoryHeader.setVisibility(View.GONE);
    pathContainer.setVisibility(View.GONE);

    switch (pTab) {
      case 0: // products
        showProducts();
        break;

      case 1: // categories
        showCategories();
        break;

      case 2: // groups
        showPath();
        break;
    }
  }

  /**
   * The products tab lists DataCache.getAccounts, the same list that SearchTask scans.
   */
  private void showProducts() {
    productList.setVisibility(View.VISIBLE);
    categoryList.setVisibility(View.GONE);

    productLayout.scrollToPosition(0);

    setProducts(DataCache.getAccounts());
  }

  private void showCategories() {
    selectCategory(null);
  }

  private void showPath() {
    openGroup(null);
  }

  /**
   * A category replaces the tab bar with a header showing its name and lists
   * DataCache.getGroupsByName for it. The name category_uncategorised is shown through its string
   * resource. Null goes back to the category grid and leaves allProducts as it was.
   */
  public void selectCategory(@Nullable Category pCategory) {
    selectedCategory = pCategory;
    searchQuery = "";

    if (pCategory != null) {
      final String categoryName = NumberFormatter.toText(pCategory.getName());

      productList.setVisibility(View.VISIBLE);
      categoryList.setVisibility(View.GONE);

      tabLayout.setVisibility(View.GONE);
      categoryHeader.setVisibility(View.VISIBLE);

      if (TextUtils.equals(categoryName, "category_uncategorised")) {
        categoryTitle.setText(R.string.category_uncategorised);
      } else {
        categoryTitle.setText(categoryName);
      }

      setProducts(DataCache.getGroupsByName(pCategory.getName()));
    } else {
      categoryLayout.scrollToPosition(0);

      productList.setVisibility(View.GONE);
      categoryList.setVisibility(View.VISIBLE);

      tabLayout.setVisibility(View.VISIBLE);
      categoryHeader.setVisibility(View.GONE);
    }
  }

  /**
   * Runs after layout, posted from the constructor, because the height is 0 before then.
   */
  private void measurePanel() {
    panelHeight = productList.getHeight();
  }

  /**
   * Opens a group on tab 2, or the root with null. A group whose id is already on the path cuts
   * the path back to just before it, and the group is then re-added. Example: path A, B, C and a
   * tap on B clear positions 1 and 2, leaving A, then add B, giving A, B. Products come from
   * DataCache.getVendorsByName with the group id, or with an empty id for the root.
   */
  public void openGroup(@Nullable Item pGroupItem) {
    boolean isGroupOpen = (pGroupItem != null);

    searchQuery = "";

    productList.setVisibility(View.VISIBLE);
    categoryList.setVisibility(View.GONE);

    if (isGroupOpen) {
      pathContainer.setVisibility(View.VISIBLE);
      tabLayout.setVisibility(View.GONE);

      int count = pathStack.size();
      for (int i = 0; i < count; i++) {
        Item group = (Item) pathStack.get(i);

        if (TextUtils.equals(pGroupItem.getId(), group.getId())) {
          pathStack.subList(i, count).clear();
          break;
        }
      }

      pathStack.add(pGroupItem);

      setProducts(DataCache.getVendorsByName(pGroupItem.getId()));
    } else {
      pathStack.clear();

      pathContainer.setVisibility(View.GONE);
      tabLayout.setVisibility(View.VISIBLE);

      productLayout.scrollToPosition(0);

      setProducts(DataCache.getVendorsByName(""));
    }

    pathAdapter.setPaths(pathStack);

    // The breadcrumb bar scrolls to the deepest group.
    if (!pathStack.isEmpty()) {
      pathLayout.scrollToPosition(pathStack.size() - 1);
    }
  }

  private void onPathClick(@Nullable Item pItem) {
    openGroup(pItem);
  }

  private void onCategoryClick(Category pCategory) {
    selectCategory(pCategory);
  }

  public boolean isVisible() {
    return (panelView.getVisibility() == View.VISIBLE);
  }

  /**
   * Stores the tab, the selected category and the path; the Category and Item objects go through
   * Bundle serialization.
   */
  public void saveState(@NonNull Bundle pBundle) {
    pBundle.putInt(KEY_TAB_POSITION, selectedTab);
    pBundle.putSerializable(KEY_SELECTED_CATEGORY, selectedCategory);
    pBundle.putSerializable(KEY_PATH_LIST, pathStack);
  }

  /**
   * selectTab first runs applyTab through the tab listener, which clears the query and the path.
   * The branches then restore the category or the path on top of that.
   */
  public void restoreState(@Nullable Bundle pBundle) {
    if (pBundle == null) return;

    Category category = (Category) pBundle.getSerializable(KEY_SELECTED_CATEGORY);
    ArrayList pathList = (ArrayList) pBundle.getSerializable(KEY_PATH_LIST);
    int tabPosition = pBundle.getInt(KEY_TAB_POSITION, 0);

    selectTab(tabPosition);

    switch (tabPosition) {
      case 1:
        selectCategory(category);
        break;

      case 2:
        // The saved ancestors go back on the path, then the deepest saved group is opened.
        if (pathList != null && !pathList.isEmpty()) {
          // The ancestors go in directly. The last group is opened through openGroup, so its
          // products load, and it is appended because its id is not yet on the path.
          pathStack.addAll(pathList.subList(0, pathList.size() - 1));
          openGroup((Item) pathList.get(pathList.size() - 1));
        }
        break;
    }
  }

  /**
   * The two cancel buttons leave a category or the group path. Other views are ignored, and a null
   * view counts as id 0.
   */
  @Override
  public void onClick(View pV) {
    int id = ((pV != null) ? pV.getId() : 0);

    switch (id) {
      case R.id.products_list_cancel_button:
        selectCategory(null);
        break;

      case R.id.path_cancel_button:
        openGroup(null);
        break;
    }
  }

  /**
   * The visibility checks stop loops. show and hide set the toggle themselves when they finish,
   * which calls back here with the panel already in the matching state.
   */
  @Override
  public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
    int id = 0;
    if (pButtonView != null) {
      id = pButtonView.getId();
    }

    switch (id) {
      case R.id.toggle_button:
        {
          if (pIsChecked) {
            if (panelView.getVisibility() != View.VISIBLE) {
              show();
            }
          } else {
            if (panelView.getVisibility() != View.GONE) {
              hide();
            }
          }
        }
        break;
    }
  }

  /**
   * Selecting a tab fires onTabSelected, or onTabReselected if it is already current, and both run
   * applyTab. An index with no tab does nothing.
   */
  public void selectTab(int pTabIndex) {
    TabLayout.Tab tabAt = tabLayout.getTabAt(pTabIndex);
    if (tabAt != null) {
      tabAt.select();
    }
  }

  public int getSelectedTab() {
    return selectedTab;
  }

  @Override
  public void onTabReselected(TabLayout.Tab pTab) {
    applyTab(pTab.getPosition());
  }

  @Override
  public void onTabSelected(TabLayout.Tab pTab) {
    applyTab(pTab.getPosition());
  }

  /**
   * Leaving a tab needs no cleanup, because applyTab on the new tab resets the views.
   */
  @Override
  public void onTabUnselected(TabLayout.Tab pTab) {}

  /**
   * Common bind call for the product adapter's holders, so onBindViewHolder can cast any of them
   * the same way.
   */
  private interface ItemBinder {
    void bind(
        Item pItem,
        int pImageSize,
        @Nullable String pStoreId,
        @NonNull String pCurrencySign);
  }

  /**
   * Receives the panel's results. Scan hits arrive through onQuantityChosen, onProductMatched and
   * onProductSelected with negative type values, and taps through onProductSelected with the row
   * position. Long presses arrive through onProductPicked, items with modifications through
   * onGroupOpened, and searches with no result through onSearchEmpty.
   */
  public interface PanelListener {
    void onQuantityChosen(Item product, int type, double quantity);

    void onSearchEmpty(String query);

    void onProductMatched(Item product, int type, String sku);

    void onProductSelected(Item product, int type);

    void onProductPicked(Item item);

    void onGroupOpened(@Nullable Item group);
  }

  /**
   * Grid of categories. Rows report clicks through CategoryClickHelper, which holds the adapter
   * weakly and looks up the category by position at click time.
   */
  private static class CategoryAdapter
      extends RecyclerView.Adapter {
    private final List items = new ArrayList<Category>();
    private CategoryClickHelper clickHelper;
    private LayoutInflater inflater;
    private CategoryClickListener listener;

    CategoryAdapter(Context pContext, List pCategories) {
      items.addAll(pCategories);
      clickHelper = new CategoryClickHelper(this);
      inflater = LayoutInflater.from(pContext);
    }

    public void setCategories(List pCategories) {
      items.clear();

      if (pCategories != null) {
        items.addAll(pCategories);
      }

      notifyDataSetChanged();
    }

    public void setListener(CategoryClickListener pListener) {
      listener = pListener;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {
      if ((pPosition >= 0) && (pPosition < items.size())) {
        ((CategoryViewHolder) pHolder).bind((Category) items.get(pPosition));
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
      View itemView = inflater.inflate(R.layout.item_category, pParent, false);

      return new CategoryViewHolder(itemView, clickHelper);
    }

    public interface CategoryClickListener {
      void onCategoryClick(Category item);
    }

    /**
     * Positions are checked against the current list because getBindingAdapterPosition returns
     * NO_POSITION (-1) for a row that is being removed.
     */
    private static class CategoryClickHelper {
      private WeakReference<CategoryAdapter> owner;

      CategoryClickHelper(CategoryAdapter pOwner) {
        owner = new WeakReference<CategoryAdapter>(pOwner);
      }

      public void onClick(int pPosition) {
        CategoryAdapter owner = this.owner.get();
        if (owner == null) return;

        if ((owner.listener != null) && (pPosition >= 0) && (pPosition < owner.items.size())) {
          Category item = (Category) owner.items.get(pPosition);
          owner.listener.onCategoryClick(item);
        }
      }
    }

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
      private View view;
      private TextView titleText;
      private View colorView;
      private CategoryClickHelper clickHelper;

      CategoryViewHolder(View pItemView, CategoryClickHelper pClickHelper) {
        super(pItemView);

        view = pItemView;
        titleText = (TextView) pItemView.findViewById(R.id.title_text);
        colorView = pItemView.findViewById(R.id.color_block);
        clickHelper = pClickHelper;

        view.setOnClickListener(new View.OnClickListener() {
          public void onClick(View pView) {
            onRowClick(pView);
          }
        });
      }

      private void onRowClick(View pView) {
        if (clickHelper != null) {
          clickHelper.onClick(getBindingAdapterPosition());
        }
      }

      public void clearViews() {
        titleText.setText(null);
        colorView.setBackgroundColor(Color.WHITE);
      }

      /**
       * Views are cleared first because holders are reused. The strip color is looked up by the
       * category's color name, with category_default as the fallback when that name has no
       * resource.
       */
      public void bind(Category pCategoryInfo) {
        clearViews();

        if (pCategoryInfo != null) {
          final String categoryName = NumberFormatter.toText(pCategoryInfo.getName());
          if (TextUtils.equals(categoryName, "category_uncategorised")) {
            titleText.setText(R.string.category_uncategorised);
          } else {
            titleText.setText(categoryName);
          }

          int colorId = AppPrefs.getResourceId(pCategoryInfo.getColorName(), "color");
          if (colorId == 0) {
            colorId = AppPrefs.getResourceId("category_default", "color");
          }

          colorView.setBackgroundResource(colorId);
        }
      }
    }
  }

  /**
   * Product rows in grid or list form, chosen once from the catalog-list setting. The holder comes
   * from each item's view type: 1 gives a group row, Integer.MAX_VALUE a blank row and anything
   * else a product row. Clicks go through ItemClickHelper, which routes them to the PanelListener
   * or, for groups, back to the panel's openGroup.
   */
  private static class ProductsAdapter
      extends RecyclerView.Adapter {

    /**
     * Owned copy of the rows; the panel's span lookup reads it through getItem, so it includes any
     * inserted blank row.
     */
    private final List items;
    private boolean gridMode;
    private ItemClickHelper clickHelper;
    private LayoutInflater inflater;
    private int imageSize;
    private String currencySign;
    private String storeId;
    private PanelListener panelListener;
    private ItemClickListener itemClickListener;

    ProductsAdapter(Context pContext, List pItems) {
      items = new ArrayList<Item>();

      setItems(pItems);

      Resources res = pContext.getResources();
      // One dimension serves as both width and height for every image request.
      imageSize = res.getDimensionPixelSize(R.dimen.margin_regular);
      currencySign = NumberFormatter.getCurrencySign(AppPrefs.getCurrency());
      gridMode = !AppPrefs.isCatalogList();
      clickHelper = new ItemClickHelper(this);
      inflater = LayoutInflater.from(pContext);
    }

    /**
     * When the list starts with one or more GROUP items followed by a non-group, one blank Item is
     * inserted right after the groups. The insertion happens in pItems itself before its rows are
     * copied. Example: G, G, P, P becomes G, G, blank, P, P. P, G stays unchanged, and a list of
     * only groups gets no blank row.
     */
    private void setItems(List pItems) {
      items.clear();

      // Insert an empty separator after the leading groups
      int i = 0;
      while (i < pItems.size()) {
        Item item = (Item) pItems.get(i);
        if (item.getTypeInfo().getType() != ItemType.GROUP) {
          if (i > 0) {
            pItems.add(i, new Item());
          }
          break;
        }

        i++;
      }

      items.addAll(pItems);
    }

    /**
     * Returns null outside the range, which the panel's span lookup treats as a one-cell row.
     */
    public synchronized Item getItem(int pPosition) {
      Item item = null;
      if ((pPosition >= 0) && (pPosition < items.size())) {
        item = (Item) items.get(pPosition);
      }

      return item;
    }

    public void setPanelListener(PanelListener pListener) {
      panelListener = pListener;
    }

    /**
     * The rows are rebuilt, blank row included, before the whole list is redrawn.
     */
    public synchronized void updateItems(List pItems) {
      setItems(pItems);
      notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener pListener) {
      itemClickListener = pListener;
    }

    /**
     * Every row is rebound because stock and price lookups use this id.
     */
    public synchronized void setStoreId(String pStoreId) {
      storeId = pStoreId;
      notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public int getItemViewType(int pPosition) {
      int res = Integer.MAX_VALUE; // make sure out of range values are recognized as empty

      if ((pPosition >= 0) && (pPosition < items.size())) {
        Item item = (Item) items.get(pPosition);
        res = item.getTypeInfo().getViewType();
      }

      return res;
    }

    /**
     * Every holder implements ItemBinder, so one cast serves all three row kinds. storeId and
     * currencySign are the adapter's current values.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {
      ((ItemBinder) pHolder).bind((Item) items.get(pPosition), imageSize, storeId, currencySign);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
      RecyclerView.ViewHolder holder;

      switch (pViewType) {
        case 1:
          {
            View itemView =
                gridMode
                    ? inflater.inflate(R.layout.item_group_grid, pParent, false)
                    : inflater.inflate(R.layout.item_group, pParent, false);

            holder = new GroupViewHolder(itemView, clickHelper);
          }
          break;

        // The out-of-range view type from getItemViewType.
        case Integer.MAX_VALUE:
          {
            View itemView = inflater.inflate(R.layout.item_product_empty, pParent, false);
            holder = new EmptyViewHolder(itemView);
          }
          break;

        default:
          {
            View itemView =
                gridMode
                    ? inflater.inflate(R.layout.item_product_grid, pParent, false)
                    : inflater.inflate(R.layout.item_product, pParent, false);

            holder = new ProductViewHolder(itemView, clickHelper);
          }
          break;
      }

      return holder;
    }

    public interface ItemClickListener {
      void onItemClick(Item item);
    }

    /**
     * Product row. It binds either a direct item or a summary over its modifications, and loads
     * the first image of the item asynchronously.
     */
    private static class ProductViewHolder extends RecyclerView.ViewHolder implements ItemBinder
       {
      private View view;
      private ItemClickHelper clickHelper;
      private TextView nameText;
      private ImageView imageView;
      private TextView stockText;
      private TextView detailText;
      private TextView codeText;
      private ImageView iconView;
      private TextView tagText;
      private ImageView badgeView;

      ProductViewHolder(View pItemView, ItemClickHelper pClickHelper) {
        super(pItemView);

        view = pItemView;
        nameText = (TextView) pItemView.findViewById(R.id.title_text);
        detailText = (TextView) pItemView.findViewById(R.id.description_text);
        stockText = (TextView) pItemView.findViewById(R.id.stock_text);
        tagText = (TextView) pItemView.findViewById(R.id.tag_text);
        codeText = (TextView) pItemView.findViewById(R.id.code_text);
        imageView = (ImageView) pItemView.findViewById(R.id.item_image);
        iconView = (ImageView) pItemView.findViewById(R.id.type_image);
        badgeView = (ImageView) pItemView.findViewById(R.id.adapter_item_product_modifier);
        clickHelper = pClickHelper;

        view.setOnClickListener(new View.OnClickListener() {
          public void onClick(View pView) {
            onItemClicked(pView);
          }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
          public boolean onLongClick(View pView) {
            return onItemLongClicked(pView);
          }
        });
      }

      /**
       * For items with modifications. The stock line comes from ItemTotals.getCount and the price
       * from ItemTotals.getTotal over the parsed modifications for this store, and the amount goes
       * into the range template when hasPriceRange is true. Tag and code are hidden and the
       * modifier badge is shown.
       */
      private void bindProduct(
          Item product, @Nullable String pStoreId, @NonNull String pCurrencySign, int pImageSize) {
        Context context = view.getContext();

        List modifiers = PriceCalculator.parseModifications(product.getModifications());

        nameText.setText(NumberFormatter.toText(product.getName()));

        int qty = ItemTotals.getCount(modifiers, pStoreId);
        stockText.setText(context.getString(R.string.item_product_mod_stock_text_template, qty));
        stockText.setVisibility(View.VISIBLE);

        String priceText =
            NumberFormatter.formatAmount(ItemTotals.getTotal(modifiers, pStoreId), 2, pCurrencySign);
        if (ItemTotals.hasPriceRange(modifiers, pStoreId)) {
          priceText = context.getString(R.string.units_ge_availability_string, priceText);
        }

        detailText.setText(priceText);
        detailText.setVisibility(View.VISIBLE);

        if (tagText != null) {
          tagText.setVisibility(View.GONE);
        }
        if (codeText != null) {
          codeText.setVisibility(View.GONE);
        }

        iconView.setImageResource(R.drawable.ic_small_product_block);
        if (badgeView != null) {
          badgeView.setVisibility(View.VISIBLE);
        }

        String imageName = product.getImage(0);
        loadImage(imageName, pImageSize);
      }

      private void onItemClicked(View pView) {
        if (clickHelper != null) {
          clickHelper.onClick(getBindingAdapterPosition());
        }
      }

      /**
       * Returning true consumes the long press, so no click follows it.
       */
      private boolean onItemLongClicked(View pView) {
        if (clickHelper != null) {
          clickHelper.onLongClick(getBindingAdapterPosition());
          return true;
        }

        return false;
      }

      /**
       * Names that are empty or the literal text null are skipped, leaving the image that
       * clearViews emptied. The callback records this holder's position so that a late bitmap can
       * be dropped.
       */
      private void loadImage(@Nullable String pImageName, int pImageSize) {
        final String imageName = NumberFormatter.toText(pImageName);
        if (!TextUtils.isEmpty(imageName) && !TextUtils.equals("null", imageName)) {
          ImageLoader.load(
                  "ProductsAdapter",
                  imageName,
                  pImageSize,
                  pImageSize,
                  new ImageLoadCallback(this));
        }
      }

      /**
       * Resets every view a bind may change, because holders are reused for other rows. The
       * visibility of tag and code is set again by bind.
       */
      public void clearViews() {
        nameText.setText(null);
        detailText.setText(null);
        stockText.setText(null);
        stockText.setVisibility(View.VISIBLE);
        detailText.setVisibility(View.VISIBLE);
        if (tagText != null) {
          tagText.setText(null);
        }
        if (codeText != null) {
          codeText.setText(null);
        }
        imageView.setImageBitmap(null);
        iconView.setImageBitmap(null);
      }

      @Override
      public void bind(
          Item pItem, int pImageSize, @Nullable String pStoreId, @NonNull String pCurrencySign) {
        clearViews();

        // The stock line keeps its space (INVISIBLE) when no store id is set. ProductPanel
        // sends its store id through setStoreId, and that value is the key for stock and price
        // lookups.
        stockText.setVisibility(TextUtils.isEmpty(pStoreId) ? View.INVISIBLE : View.VISIBLE);
        if (pItem != null) {
          // Items with modifications use the summary binding; all others fill name, price, tag and
          // code directly.
          if (pItem.hasModifications()) {
            bindProduct(pItem, pStoreId, pCurrencySign, pImageSize);
          } else {
            if (badgeView != null) {
              badgeView.setVisibility(View.GONE);
            }

            nameText.setText(NumberFormatter.toText(pItem.getName()));

            detailText.setText(
                NumberFormatter.formatAmount(pItem.getPrice(pStoreId), 2, pCurrencySign));

            if (tagText != null) {
              String tagValue = pItem.getTag();
              if (TextUtils.isEmpty(tagValue)) {
                tagText.setVisibility(View.GONE);
              } else {
                tagText.setVisibility(View.VISIBLE);
                tagText.setText(tagValue);
              }
            }
            if (codeText != null) {
              String skuCode = pItem.getCode();
              if (TextUtils.isEmpty(skuCode)) {
                codeText.setVisibility(View.GONE);
              } else {
                codeText.setVisibility(View.VISIBLE);
                codeText.setText(skuCode);
              }
            }

            // The type decides the stock line and the icon. Stocked items show the store's stock
            // to 3 decimals with the unit, and services a fixed label. Sets show either, depending
            // on isStockless. Groups hide stock and price and show a fixed drawable, which the
            // image load below may still replace.
            switch (pItem.getTypeInfo().getType()) {
              case INVENTORY:
                stockText.setText(
                    NumberFormatter.formatWithUnit(pItem.getStock(pStoreId), 3, pItem.getUnit()));
                iconView.setImageResource(R.drawable.ic_small_product_block);
                break;

              case SERVICE:
                stockText.setText(R.string.item_panel_stock_service);
                iconView.setImageResource(R.drawable.ic_small_service_block);
                break;

              case SET:
                if (pItem.isStockless()) {
                  stockText.setText(R.string.item_panel_stock_service);
                } else {
                  stockText.setText(
                      NumberFormatter.formatWithUnit(pItem.getStock(pStoreId), 3, pItem.getUnit()));
                }
                iconView.setImageResource(R.drawable.ic_small_set_block);
                break;

              case GROUP:
                stockText.setVisibility(View.GONE);
                detailText.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.ic_bcg_grey);
                iconView.setImageBitmap(null);
                break;

              default:
                stockText.setText(
                    NumberFormatter.formatWithUnit(pItem.getStock(pStoreId), 3, pItem.getUnit()));
                iconView.setImageResource(R.drawable.ic_small_product_block);
                break;
            }

            String imageName = pItem.getImage(0);
            loadImage(imageName, pImageSize);
          }
        }
      }
    }

    /**
     * Group row showing only the name. Taps and long presses go through the same ItemClickHelper
     * as products.
     */
    private static class GroupViewHolder extends RecyclerView.ViewHolder implements ItemBinder {
      private View view;
      private ItemClickHelper clickHelper;
      private TextView nameText;

      GroupViewHolder(View pItemView, ItemClickHelper pClickHelper) {
        super(pItemView);

        view = pItemView;
        nameText = (TextView) pItemView.findViewById(R.id.title_text);
        clickHelper = pClickHelper;

        view.setOnClickListener(new View.OnClickListener() {
          public void onClick(View pView) {
            onItemClicked(pView);
          }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
          public boolean onLongClick(View pView) {
            return onItemLongClicked(pView);
          }
        });
      }

      private void onItemClicked(View pView) {
        if (clickHelper != null) {
          clickHelper.onClick(getBindingAdapterPosition());
        }
      }

      private boolean onItemLongClicked(View pView) {
        if (clickHelper != null) {
          clickHelper.onLongClick(getBindingAdapterPosition());
          return true;
        }

        return false;
      }

      public void clearName() {
        nameText.setText(null);
      }

      @Override
      public void bind(
          Item pItem, int pImageSize, @Nullable String pStoreId, @NonNull String pCurrencySign) {
        clearName();

        if (pItem != null) {
          final String itemName = NumberFormatter.toText(pItem.getName());
          nameText.setText(itemName);
        }
      }
    }

    /**
     * Blank rows bind nothing and have no click handling.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder implements ItemBinder {
      EmptyViewHolder(View pItemView) {
        super(pItemView);
      }

      @Override
      public void bind(
          Item pItem, int pImageSize, @Nullable String pStoreId, @NonNull String pCurrencySign) {}
    }

    /**
     * Captures the holder's position when the load starts. The bitmap is applied only if the
     * holder is still bound at that position, so a recycled holder does not show another row's
     * image. The holder reference is released after a response or an error.
     */
    private static class ImageLoadCallback implements ImageLoader.ImageLoadListener {
      private final int boundPosition;
      private ProductViewHolder holder;

      ImageLoadCallback(ProductViewHolder pHolder) {
        holder = pHolder;
        boundPosition = holder.getBindingAdapterPosition();
      }

      private void release() {
        holder = null;
      }

      @Override
      public void onErrorResponse(@NonNull VolleyError pError) {
        Logger.logException(pError);

        release();
      }

      @Override
      public void onResponse(Object pResponse) {
        setBitmap((Bitmap) pResponse);
      }

      public void setBitmap(Bitmap pBitmap) {
        // Example: a load starts at position 5, the user scrolls, and the holder is rebound to
        // position 12; the bitmap that arrives later is dropped.
        if ((holder.getBindingAdapterPosition() == boundPosition) && (pBitmap != null)) {
          holder.imageView.setImageBitmap(pBitmap);
        }

        release();
      }
    }

    /**
     * Holds the adapter weakly and resolves the tapped row at click time.
     */
    private static class ItemClickHelper {
      private WeakReference<ProductsAdapter> owner;

      ItemClickHelper(ProductsAdapter pOwner) {
        owner = new WeakReference<ProductsAdapter>(pOwner);
      }

      /**
       * Modifications come before type: such an item goes to onGroupOpened even if it is not a
       * GROUP. GROUP items go to the panel's openGroup through itemClickListener. Anything else is
       * selected with its row position. Without a PanelListener nothing happens, not even for
       * groups.
       */
      void onClick(int pPosition) {
        ProductsAdapter owner = this.owner.get();
        if (owner == null) return;

        if ((owner.panelListener != null)
            && (pPosition >= 0)
            && (pPosition < owner.items.size())) {
          Item item = (Item) owner.items.get(pPosition);
          if (item != null) {
            if (item.hasModifications()) {
              owner.panelListener.onGroupOpened(item);
            } else if (item.getTypeInfo().getType() == ItemType.GROUP) {
              if (owner.itemClickListener != null) {
                owner.itemClickListener.onItemClick(item);
              }
            } else {
              owner.panelListener.onProductSelected(item, pPosition);
            }
          }
        }
      }

      /**
       * A GROUP opens just as on a tap. Other items, including those with modifications, go to
       * onProductPicked.
       */
      void onLongClick(int pPosition) {
        ProductsAdapter owner = this.owner.get();
        if (owner == null) return;

        if ((owner.panelListener != null)
            && (pPosition >= 0)
            && (pPosition < owner.items.size())) {
          Item item = (Item) owner.items.get(pPosition);
          if (item != null) {
            if (item.getTypeInfo().getType() == ItemType.GROUP) {
              if (owner.itemClickListener != null) {
                owner.itemClickListener.onItemClick(item);
              }
            } else {
              owner.panelListener.onProductPicked((Item) owner.items.get(pPosition));
            }
          }
        }
      }
    }
  }

  /**
   * Breadcrumb row for pathStack. It copies the list in setPaths, so the panel must call setPaths
   * after each change to the path.
   */
  private static class PathAdapter
      extends RecyclerView.Adapter {
    private final List items = new ArrayList<Item>();
    private PathClickHelper clickHelper;
    private LayoutInflater inflater;
    private PathClickListener listener;

    PathAdapter(Context pContext, List pItems) {
      items.addAll(pItems);
      clickHelper = new PathClickHelper(this);
      inflater = LayoutInflater.from(pContext);
    }

    public void setPaths(List pItems) {
      items.clear();

      if (pItems != null) {
        items.addAll(pItems);
      }

      notifyDataSetChanged();
    }

    public void setListener(PathClickListener pListener) {
      listener = pListener;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {
      if ((pPosition >= 0) && (pPosition < items.size())) {
        ((PathViewHolder) pHolder).bind((Item) items.get(pPosition));
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
      View itemView = inflater.inflate(R.layout.item_path, pParent, false);
      return new PathViewHolder(itemView, clickHelper);
    }

    public interface PathClickListener {
      void onPathItemClick(Item item);
    }

    private static class PathClickHelper {
      private WeakReference<PathAdapter> owner;

      PathClickHelper(PathAdapter pOwner) {
        owner = new WeakReference<PathAdapter>(pOwner);
      }

      /**
       * A tap resolves the breadcrumb at click time and goes to the panel, which calls openGroup
       * and cuts the path back to that group.
       */
      public void onClick(int pPosition) {
        PathAdapter owner = this.owner.get();
        if (owner == null) return;

        if ((owner.listener != null) && (pPosition >= 0) && (pPosition < owner.items.size())) {
          Item item = (Item) owner.items.get(pPosition);
          owner.listener.onPathItemClick(item);
        }
      }
    }

    private static class PathViewHolder extends RecyclerView.ViewHolder {
      private View view;
      private TextView titleText;
      private PathClickHelper clickHelper;

      PathViewHolder(View pItemView, PathClickHelper pClickHelper) {
        super(pItemView);

        view = pItemView;
        titleText = (TextView) pItemView.findViewById(R.id.title_text);
        clickHelper = pClickHelper;

        view.setOnClickListener(new View.OnClickListener() {
          public void onClick(View pView) {
            onRowClick(pView);
          }
        });
      }

      private void onRowClick(View pView) {
        if (clickHelper != null) {
          clickHelper.onClick(getBindingAdapterPosition());
        }
      }

      public void clearViews() {
        titleText.setText(null);
      }

      public void bind(Item pItem) {
        clearViews();

        if (pItem != null) {
          final String itemName = NumberFormatter.toText(pItem.getName());
          titleText.setText(itemName);
        }
      }
    }
  }

  /**
   * Scans every product from DataCache.getAccounts off the UI thread with matchesQuery and the
   * stock filter. showEmptyQty and storeId are copied at construction, so setter calls made later
   * do not change a search already running. Per AsyncTask, a cancelled task gets onCancelled
   * instead of onPostExecute, so results appear only from the search that was not replaced.
   */
  private static class SearchTask extends AsyncTask {
    private final boolean emptyQty;
    private final List results;
    private final String storeId;
    private final String query;
    private WeakReference<ProductPanel> panelRef;

    SearchTask(ProductPanel pPanel, String pQuery) {
      results = new ArrayList<Item>();
      panelRef = new WeakReference<ProductPanel>(pPanel);
      emptyQty = pPanel.showEmptyQty;
      storeId = pPanel.storeId;
      query = pQuery;
    }

    /**
     * Returns false only if the panel has been collected. results is a list owned by the task and
     * is handed to showResults afterwards.
     */
    @Nullable
    private Boolean runSearch(Void... pVoids) {
      ProductPanel panel = panelRef.get();
      if (panel == null) {
        return false;
      }

      List accounts = DataCache.getAccounts();
      for (Object account : accounts) {
        Item item = (Item) account;
        if (item != null) {
          if (item.matchesQuery(query)) {
            if (emptyQty) {
              results.add(item);
            } else if ((item.getTypeInfo().getType() == ItemType.SERVICE)
                || (item.getTypeInfo().getType() == ItemType.GROUP)
                || (item.getStock(storeId) > 0)
                || item.isAlwaysAvailable()) {
              results.add(item);
            }
          }
        }
      }

      return true;
    }

    /**
     * With notify set, showResults raises the no-results toast and onSearchEmpty when nothing
     * matched, and it opens the panel.
     */
    private void onSearchFinished(Boolean pResult) {
      super.onPostExecute(pResult);

      if (pResult) {
        ProductPanel panel = panelRef.get();
        if (panel != null) {
          panel.showResults(results, true, true);
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] pVoids) {
      return runSearch((Void[]) pVoids);
    }

    @Override
    protected void onPostExecute(Object pResult) {
      onSearchFinished((Boolean) pResult);
    }
  }

  /**
   * Debounce worker. It sleeps in steps of delayMillis until the time since the panel's
   * lastSearchTime reaches the delay, then runs search on the UI thread with the panel's current
   * query.
   */
  private static class DelayedRefreshTask extends AsyncTask {
    private final long delayMillis;
    private WeakReference<ProductPanel> panelRef;

    DelayedRefreshTask(ProductPanel pPanel, long pDelayMillis) {
      panelRef = new WeakReference<ProductPanel>(pPanel);
      delayMillis = pDelayMillis;
    }

    @Nullable
    private Boolean runDelay(Void... pVoids) {
      ProductPanel panel = panelRef.get();
      if (panel == null) {
        return false;
      }

      // The loop sleeps at least once. Example: delay 300 ms and a call at t=0; the task wakes at
      // 300, finds 300 ms elapsed and finishes. If lastSearchTime moved to t=200, the check at 300
      // sees 100 ms and sleeps again. An interrupt from cancel(true) ends a sleep early, and the
      // next pass returns false.
      do {
        if (isCancelled()) {
          return false;
        }

        try {
          TimeUnit.MILLISECONDS.sleep(delayMillis);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      } while (Math.abs(System.currentTimeMillis() - panel.lastSearchTime)
          < Math.abs(delayMillis));

      return true;
    }

    private void onDelayFinished(Boolean pResult) {
      super.onPostExecute(pResult);

      // The query is read only now, so the newest text set by searchDelayed is the one searched.
      if (pResult) {
        ProductPanel panel = panelRef.get();
        if (panel != null) {
          panel.search(panel.searchQuery);
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] pVoids) {
      return runDelay((Void[]) pVoids);
    }

    @Override
    protected void onPostExecute(Object pResult) {
      onDelayFinished((Boolean) pResult);
    }
  }
}
