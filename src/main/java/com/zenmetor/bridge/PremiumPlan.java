/*
 * Lists the three premium plans as constants, each carrying seven fixed strings: a key, a base
 * plan id, a product id, a title, a price, a period label and a badge. Arguments bind by position,
 * so reordering the constructor parameters would silently swap fields in every constant.
 */
package com.zenmetor.bridge;

public enum PremiumPlan {
   MONTHLY("monthly", "monthly-49", "zenmetor_premium_monthly", "1 Month", "₹49", "/ month", ""),
   QUARTERLY("quarterly", "quarterly-120", "zenmetor_premium_quarterly", "3 Months", "₹120", "/ 3 months · ₹40/mo", "SAVE 18%"),
   YEARLY("yearly", "yearly-400", "zenmetor_premium_yearly", "1 Year", "₹400", "/ year · ₹33/mo", "BEST VALUE · SAVE 32%");

   private final String badge;
   private final String basePlanId;
   private final String fallbackPrice;
   private final String fallbackProductId;
   private final String key;
   private final String periodLabel;
   private final String title;

   private PremiumPlan(String key, String basePlanId, String fallbackProductId, String title, String fallbackPrice, String periodLabel, String badge) {
      this.key = key;
      this.basePlanId = basePlanId;
      this.fallbackProductId = fallbackProductId;
      this.title = title;
      this.fallbackPrice = fallbackPrice;
      this.periodLabel = periodLabel;
      this.badge = badge;
   }

   /**
    * Wraps a fresh values() array with Arrays.asList: declaration order MONTHLY, QUARTERLY,
    * YEARLY, and fixed size, so add or remove throws UnsupportedOperationException.
    */
   public static java.util.List<PremiumPlan> getEntries() {
      return java.util.Arrays.asList(values());
   }

   public final String getBadge() {
      return this.badge;
   }

   public final String getBasePlanId() {
      return this.basePlanId;
   }

   public final String getFallbackPrice() {
      return this.fallbackPrice;
   }

   public final String getFallbackProductId() {
      return this.fallbackProductId;
   }

   public final String getKey() {
      return this.key;
   }

   public final String getPeriodLabel() {
      return this.periodLabel;
   }

   public final String getTitle() {
      return this.title;
   }
}
