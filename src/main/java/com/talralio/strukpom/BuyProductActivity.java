/*
 * Shows the Play prices of eight one-time products and lets the user buy one. onCreate builds the
 * list and connects the BillingClient, and only a successful setup calls loadProducts, whose async
 * result reaches ProductAdapter on the main thread. A row's button calls buy, which opens the Play
 * purchase sheet. Play then reports to onPurchasesUpdated, which consumes each paid purchase and
 * thanks the user once consumption succeeds. toast moves every message to the main thread because
 * billing callbacks need not arrive there.
 */
package com.talralio.strukpom;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.talralio.strukpom.bill.BillingClientSetup;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Gift screen: lists the one-time products of BillingClientSetup with their Play prices and buys
 * the one clicked. A bought gift is consumed so it can be given again; nothing is unlocked.
 */
public class BuyProductActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Set once in onCreate and used by loadProducts, buy, onPurchasesUpdated and onDestroy.
     */
    BillingClient billingClient;
    /**
     * Filled only from loadProducts' result, so the list has no rows until Play answers.
     */
    ProductAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_buy_product);

        // ColorDrawable(0) is fully transparent; requireNonNull throws if the theme gives this
        // screen no action bar.
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(new ColorDrawable(0));
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.mgift);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        adapter = new ProductAdapter();
        RecyclerView rv = findViewById(R.id.products_view);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(adapter);

        // The second argument is this activity, which implements PurchasesUpdatedListener.
        billingClient = BillingClientSetup.getInstance(this, this);
        // Products can be queried only after setup succeeds, so loadProducts waits for this
        // callback.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadProducts();
                } else {
                    toast(R.string.bill_error);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted here; the message only informs the user.
                toast(R.string.try_again);
            }
        });
    }

    /**
     * Asks Play for the details of all eight ids in a single query, each typed as INAPP, a
     * one-time product.
     */
    void loadProducts() {
        String[] ids = {BillingClientSetup.ADVANCE_MIC_1, BillingClientSetup.ADVANCE_MIC_2,
                BillingClientSetup.ADVANCE_MIC_3, BillingClientSetup.ADVANCE_MIC_4,
                BillingClientSetup.ADVANCE_MIC_5, BillingClientSetup.ADVANCE_MIC_6,
                BillingClientSetup.ADVANCE_MIC_7, BillingClientSetup.ADVANCE_MIC_8};
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // The callback may run off the main thread, so the adapter update is posted with
        // runOnUiThread, where notifyDataSetChanged must run.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> runOnUiThread(() -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The list Play returns becomes the adapter's list, and its order decides the row
                // order.
                adapter.setData(productDetailsList);
            } else {
                toast(R.string.error_occurred_try_again);
            }
        }));
    }

    /**
     * Wraps a single ProductDetails in the flow params; Play shows its own purchase sheet and the
     * outcome comes back through onPurchasesUpdated.
     */
    void buy(ProductDetails productDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
                .build();
        // A failure here is also reported to onPurchasesUpdated.
        billingClient.launchBillingFlow(this, params);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Purchases are consumed only for OK with a non-null list; OK with a null list fails every
        // later test and ends in error_occurred.
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // A pending purchase is not paid yet and is left alone.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The purchase token identifies this purchase to Play; when the consume result
                    // is not OK, nothing is shown.
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.consumeAsync(consumeParams, (result, token) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The consume callback may arrive off the main thread, hence
                            // runOnUiThread for the toast.
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Terima kasih...", Toast.LENGTH_SHORT).show());
                        }
                    });
                }
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            toast(R.string.you_canceled_the_operation);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Play returns this for a product the user still owns, that is, one not yet consumed.
            toast(R.string.already_purchase);
        } else {
            toast(R.string.error_occurred);
        }
    }

    /**
     * Posts to the main thread, so billing callbacks on any thread may call it.
     */
    void toast(int resId) {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onDestroy() {
        // Closes the billing connection opened in onCreate before the activity goes away.
        billingClient.endConnection();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows of item_product: name, description, price and a buy button.
     */
    class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductVH> {
        /**
         * Starts empty so getItemCount is 0 before the query returns.
         */
        private List<ProductDetails> data = new ArrayList<>();

        /**
         * Keeps the given list itself, without copying, then redraws every row.
         */
        void setData(List<ProductDetails> value) {
            data = value;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ProductVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ProductVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProductVH holder, int position) {
            ProductDetails details = data.get(position);
            holder.name.setText(details.getName());
            holder.des.setText(details.getDescription());
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            // A product without a one-time offer returns null here and shows an empty price.
            holder.price.setText(offer == null ? "" : offer.getFormattedPrice());
            // The listener is reset on every bind, so a recycled holder buys the product of its
            // current row.
            holder.buy.setOnClickListener(v -> buy(details));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class ProductVH extends RecyclerView.ViewHolder {
            final TextView name, des, price;
            final MaterialButton buy;

            /**
             * Looks the four views up once per holder rather than on every bind.
             */
            ProductVH(View v) {
                super(v);
                name = v.findViewById(R.id.name);
                des = v.findViewById(R.id.des);
                price = v.findViewById(R.id.price);
                buy = v.findViewById(R.id.buy);
            }
        }
    }
}
