/*
 * Builds the store list from billing SKU details and a subscription list, then draws each entry in
 * the shared item_market layout through one of three holders, picked by the entry's class in map.
 * Products become a premium card or a coin pack, subscriptions get a header built from their term,
 * and an AvailableReward entry shows a claimable coin amount. A reward entry lives only at index
 * 0: setReward puts it there and rewarded counts it down. The preferences object is handed to
 * setData in the constructor, and ViewHolder.bind reads an AppPreferences back with getData to
 * choose the premium card's text.
 */
package com.solvonex.animesik.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AvailableReward;
import com.solvonex.animesik.api.response.SubscriptionData;
import com.solvonex.animesik.data.Product;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketAdapter extends BindAdapter {

  /**
   * The order of entries here is the display order: premium, then the small, medium and big coin
   * packs, then the VIP subscriptions. An SKU missing from sku_detail is skipped, so the list
   * holds zero to four products.
   */
  public MarketAdapter(List<SkuDetails> sku_detail, List<SubscriptionData> vipSubscriptions, AppPreferences prefs) {
    setData(prefs);

    List<Object> list = new ArrayList<>();
    SkuDetails premium = getSkuById(sku_detail, "monthly_premium");
    if (premium != null) {
      // The type string "monthly_premium" is what bind matches to draw the premium card; getNoAds
      // finds this entry by its getSku() value instead.
      list.add(new Product(premium, "monthly_premium"));
    }
    SkuDetails smallCoins = getSkuById(sku_detail, "coins_small_amount");
    if (smallCoins != null) {
      // All three coin packs share the type "coins"; bind tells them apart by comparing getSku() with
      // the same ids used here.
      list.add(new Product(smallCoins, "coins"));
    }
    SkuDetails mediumCoins = getSkuById(sku_detail, "coins_medium_amount");
    if (mediumCoins != null) {
      list.add(new Product(mediumCoins, "coins"));
    }
    SkuDetails bigCoins = getSkuById(sku_detail, "coins_big_amount");
    if (bigCoins != null) {
      list.add(new Product(bigCoins, "coins"));
    }

    // A null or empty subscription list adds no entries after the products.
    if (vipSubscriptions != null) {
      List<SubscriptionData> vipList = new ArrayList<>();
      for (SubscriptionData subscriptionData : vipSubscriptions) {
        // Only VIP subscriptions are listed and every other type name is dropped, so the
        // NO_WATERMARK branch in SubscriptionViewHolder is never reached from this constructor.
        if (subscriptionData.getType_name().equals("VIP")) vipList.add(subscriptionData);
      }
      // Filtered subscriptions keep their order from vipSubscriptions and always follow every
      // product.
      list.addAll(vipList);
    }

    // setList is called once with the finished list, and no AvailableReward is added here, so a
    // reward entry appears only after setReward inserts one at index 0.
    setList(list);
  }

  /**
   * Returns the first entry whose getSku() equals sku, or null when none does.
   */
  private SkuDetails getSkuById(List<SkuDetails> sku_detail, String sku) {
    SkuDetails found = null;
    // The enhanced for loop iterates sku_detail directly, so the list must not be null; the loop
    // stops at the first match.
    for (SkuDetails details : sku_detail) {
      if (details.getSku().equals(sku)) {
        found = details;
        break;
      }
    }
    return found;
  }

  /**
   * Scans the current list for the premium Product and returns its SkuDetails. Subscriptions and
   * rewards are passed over by the instanceof test, and null comes back when the premium SKU was
   * not available at construction.
   */
  public SkuDetails getNoAds() {
    for (Object object : getList()) {
      if (object instanceof Product && ((Product) object).getSkuDetails().getSku().equals("monthly_premium")) {
        return ((Product) object).getSkuDetails();
      }
    }
    return null;
  }

  @Override
  public ArrayList<Binder> map(ArrayList<Binder> binders) {
    // All three binders use the item_market layout, so each holder switches parts of that one
    // layout on or off when it binds.
    binders.add(new Binder(Product.class, ViewHolder.class, R.layout.item_market));
    binders.add(new Binder(AvailableReward.class, RewardHolder.class, R.layout.item_market));
    binders.add(new Binder(SubscriptionData.class, SubscriptionViewHolder.class, R.layout.item_market));
    return binders;
  }

  /**
   * Draws a Product as a coin pack or as the premium card, as chosen by getType(). Views are
   * recycled, so each branch sets the visibility of both rlPremium and rlProduct.
   */
  public static class ViewHolder extends BindViewHolder<Product> {
    TextView priceMoney;
    View priceMemecoinsLayout;
    TextView priceMemecoinsText;
    ImageView image;
    TextView header;
    View alreadyBought;
    View descriptionLayout;
    View rlPremium;
    View rlProduct;
    TextView premiumPrice;
    TextView premiumTitle;
    TextView premiumDescription;

    public ViewHolder(View view) {
      super(view);
      rlPremium = view.findViewById(R.id.rl_premium);
      rlProduct = view.findViewById(R.id.rl_product);
      premiumPrice = view.findViewById(R.id.premium_market_item_price_money);
      premiumTitle = view.findViewById(R.id.premium_market_item_title_text);
      premiumDescription = view.findViewById(R.id.premium_market_item_description_text);
      priceMoney = view.findViewById(R.id.market_item_price_money);
      priceMemecoinsLayout = view.findViewById(R.id.market_item_price_memecoins_layout);
      priceMemecoinsText = view.findViewById(R.id.market_item_price_memecoins_text);
      image = view.findViewById(R.id.market_item_image);
      header = view.findViewById(R.id.market_item_header);
      alreadyBought = view.findViewById(R.id.premium_market_item_already_bought);
      descriptionLayout = view.findViewById(R.id.market_item_description_layout);
    }

    @Override
    public void bind(Product item, int position, ItemCallback itemCallback, BindAdapter bindAdapter) {
      // Fetched by class from the adapter's data; only the premium branch reads it.
      AppPreferences prefs = bindAdapter.getData(AppPreferences.class);
      if (item.getType().equals("coins")) {
        rlPremium.setVisibility(View.GONE);
        rlProduct.setVisibility(View.VISIBLE);
        premiumPrice.setVisibility(View.GONE);
        priceMoney.setVisibility(View.VISIBLE);
        priceMemecoinsLayout.setVisibility(View.GONE);
        // The coin price is the formatted price string from SkuDetails, shown as given.
        priceMoney.setText(item.getSkuDetails().getPrice());
        descriptionLayout.setVisibility(View.GONE);
        // The coin amount is taken from the first number in the product title, with a fixed fallback per product
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(item.getSkuDetails().getTitle());
        String coinAmount = "";
        // Example: the title "500 Memecoins" gives "500". group(0) is the first run of digits, so
        // the title "x2 100" gives "2".
        if (matcher.find()) {
          coinAmount = matcher.group(0);
        }
        // The SKU id picks the image and the fallback amount. A "coins" product with any other id
        // leaves image and header untouched.
        if (item.getSkuDetails().getSku().equals("coins_small_amount")) {
          image.setImageDrawable(context.getResources().getDrawable(R.drawable.memcoin_small_amount));
          if (coinAmount.isEmpty()) {
            header.setText("200 " + context.getResources().getString(R.string.Memecoins_str));
          } else {
            header.setText(coinAmount + " " + context.getResources().getString(R.string.Memecoins_str));
          }
        } else if (item.getSkuDetails().getSku().equals("coins_medium_amount")) {
          image.setImageDrawable(context.getResources().getDrawable(R.drawable.memcoin_medium_amount));
          if (coinAmount.isEmpty()) {
            header.setText("1000 " + context.getResources().getString(R.string.Memecoins_str));
          } else {
            header.setText(coinAmount + " " + context.getResources().getString(R.string.Memecoins_str));
          }
        } else if (item.getSkuDetails().getSku().equals("coins_big_amount")) {
          image.setImageDrawable(context.getResources().getDrawable(R.drawable.memcoin_big_amount));
          if (coinAmount.isEmpty()) {
            header.setText("4000 " + context.getResources().getString(R.string.Memecoins_str));
          } else {
            header.setText(coinAmount + " " + context.getResources().getString(R.string.Memecoins_str));
          }
        }
      } else if (item.getType().equals("monthly_premium")) {
        rlPremium.setVisibility(View.VISIBLE);
        rlProduct.setVisibility(View.GONE);
        premiumPrice.setVisibility(View.VISIBLE);
        priceMoney.setVisibility(View.GONE);
        // Subscribers see the already-bought marker, an empty description and no price. Other
        // users see the Go Premium pitch, its description and the price.
        if (prefs.hasActiveSubscription()) {
          premiumTitle.setText(getString(R.string.You_are_premium_subscriber));
          premiumDescription.setText("");
          alreadyBought.setVisibility(View.VISIBLE);
          premiumPrice.setVisibility(View.GONE);
        } else {
          premiumTitle.setText(getString(R.string.Go_Premium));
          premiumDescription.setText(R.string.Access_everything_for);
          premiumPrice.setVisibility(View.VISIBLE);
          alreadyBought.setVisibility(View.GONE);
        }
        priceMemecoinsLayout.setVisibility(View.GONE);
        // The price text is set in both cases, even when premiumPrice has just been hidden.
        premiumPrice.setText(getString(R.string.Become_Premium_for) + " " + item.getSkuDetails().getPrice());
      }
      root.setOnClickListener((v) -> onClick(item, position, itemCallback));
    }
  }

  /**
   * Draws an AvailableReward with the small-coin image and its amount in the header, and dims it
   * when it can't be claimed.
   */
  public static class RewardHolder extends BindViewHolder<AvailableReward> {
    TextView priceMoney;
    View priceMemecoinsLayout;
    TextView priceMemecoinsText;
    ImageView image;
    TextView header;
    View alreadyBought;
    View description;

    public RewardHolder(View view) {
      super(view);
      priceMoney = view.findViewById(R.id.market_item_price_money);
      priceMemecoinsLayout = view.findViewById(R.id.market_item_price_memecoins_layout);
      priceMemecoinsText = view.findViewById(R.id.market_item_price_memecoins_text);
      image = view.findViewById(R.id.market_item_image);
      header = view.findViewById(R.id.market_item_header);
      description = view.findViewById(R.id.market_item_description_layout);
      alreadyBought = view.findViewById(R.id.market_item_already_bought);
    }

    @Override
    public void bind(AvailableReward item, int position, ItemCallback itemCallback, BindAdapter bindAdapter) {
      // A Boolean in the adapter's global data acts as an availability flag. When none is found
      // (null), the reward counts as available.
      Boolean isAvailable = bindAdapter.getGlobalData().findOfType(Boolean.class);
      priceMoney.setVisibility(View.GONE);
      priceMemecoinsLayout.setVisibility(View.GONE);
      description.setVisibility(View.GONE);
      image.setImageDrawable(context.getResources().getDrawable(R.drawable.memcoin_small_amount));
      header.setText(item.getAmount() + " " + context.getResources().getString(R.string.Memecoins_str));
      // Example: remaining 2 with the flag absent or true gives full opacity. Remaining 0, or a
      // false flag, gives 0.5. The click listener is attached either way.
      if (item.getRemaining() > 0 && (isAvailable == null || isAvailable)) {
        root.setAlpha(1.0f);
      } else {
        root.setAlpha(0.5f);
      }
      root.setOnClickListener((v) -> onClick(item, position, itemCallback));
    }
  }

  /**
   * Draws a SubscriptionData: its price goes in the memecoins price slot and its header is built
   * from the term plus a suffix for the type name.
   */
  public static class SubscriptionViewHolder extends BindViewHolder<SubscriptionData> {
    TextView priceMoney;
    View priceMemecoinsLayout;
    TextView priceMemecoinsText;
    ImageView image;
    TextView header;
    View alreadyBought;
    View description;

    public SubscriptionViewHolder(View view) {
      super(view);
      priceMoney = view.findViewById(R.id.market_item_price_money);
      priceMemecoinsLayout = view.findViewById(R.id.market_item_price_memecoins_layout);
      priceMemecoinsText = view.findViewById(R.id.market_item_price_memecoins_text);
      image = view.findViewById(R.id.market_item_image);
      header = view.findViewById(R.id.market_item_header);
      description = view.findViewById(R.id.market_item_description_layout);
      alreadyBought = view.findViewById(R.id.market_item_already_bought);
    }

    @Override
    public void bind(SubscriptionData item, int position, ItemCallback itemCallback, BindAdapter bindAdapter) {
      priceMoney.setVisibility(View.GONE);
      priceMemecoinsLayout.setVisibility(View.VISIBLE);
      // The +"" makes the price a string, so setText gets text and a numeric price is never taken
      // as a string resource id.
      priceMemecoinsText.setText(item.getPrice() + "");
      // Term is in milliseconds; shown as days, weeks or 30-day months
      String text = "";
      // Worked cases: 3 days (259,200,000 ms) gives "3" with Days_str, exactly 7 days gives "1
      // week" and 14 days gives "2" with weeks_str. 45 days is past 28 and under 60, so it gives
      // "1 Month", and 90 days gives "3" with Months_str. Division truncates, so 10 days shows 1
      // with weeks_str.
      if (item.getTerm() < 7 * 24 * 60 * 60 * 1000L) {
        // Any term up to one day, including zero or a negative term, shows "1" with Day_str.
        if (item.getTerm() <= 24 * 60 * 60 * 1000L) {
          text = "1 " + getString(R.string.Day_str);
        } else {
          text = item.getTerm() / (24 * 60 * 60 * 1000L) + " " + getString(R.string.Days_str);
        }
      } else if (item.getTerm() <= 4 * 7 * 24 * 60 * 60 * 1000L) {
        if (item.getTerm() <= 7 * 24 * 60 * 60 * 1000L) {
          text = "1 " + getString(R.string.week_str);
        } else {
          text = item.getTerm() / (7 * 24 * 60 * 60 * 1000L) + " " + getString(R.string.weeks_str);
        }
      } else {
        if (item.getTerm() < 2 * 30 * 24 * 60 * 60 * 1000L) {
          text = "1 " + getString(R.string.Month_str);
        } else {
          text = item.getTerm() / (30 * 24 * 60 * 60 * 1000L) + " " + getString(R.string.Months_str);
        }
      }
      // A type name other than VIP or NO_WATERMARK leaves the image as it was and adds no suffix
      // to the header.
      if (item.getType_name().equals("VIP")) {
        image.setImageDrawable(getDrawable(R.drawable.vip_star));
        text = text + " " + getString(R.string.VIP);
      } else if (item.getType_name().equals("NO_WATERMARK")) {
        image.setImageDrawable(getDrawable(R.drawable.no_watermark));
        text = text + " " + getString(R.string.without_watermark);
      }
      root.setOnClickListener((v) -> onClick(item, position, itemCallback));
      header.setText(text);
      description.setVisibility(View.GONE);
    }
  }

  /**
   * Takes one use off the reward at index 0 and redraws the list. The clamp keeps remaining at
   * zero or above: 0 becomes -1, then 0. Returns the same, now updated, reward, or null when the
   * list is empty or index 0 is not a reward.
   */
  public AvailableReward rewarded() {
    if (!getList().isEmpty() && getList().get(0) instanceof AvailableReward) {
      AvailableReward reward = (AvailableReward) getList().get(0);
      reward.setRemaining(reward.getRemaining() - 1);
      if (reward.getRemaining() < 0) reward.setRemaining(0);
      notifyDataSetChanged();
      return reward;
    }
    return null;
  }

  /**
   * Keeps the reward at index 0, the only slot rewarded checks, and replaces an existing reward
   * rather than adding a second. Unlike rewarded, this method sends no change notification.
   */
  public void setReward(AvailableReward reward) {
    if (!getList().isEmpty() && getList().get(0) instanceof AvailableReward) {
      getList().set(0, reward);
    } else {
      getList().add(0, reward);
    }
  }
}
