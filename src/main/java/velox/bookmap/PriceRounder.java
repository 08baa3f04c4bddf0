/*
 * Numeric helpers for prices: a floating-point version of Euclid's algorithm that finds a common
 * step, and an estimate of how many decimal digits a price needs.
 */
package velox.bookmap;

import java.util.TreeSet;

import velox.api.layer1.common.NanoClock;

public class PriceRounder {
   final TreeSet<Double> prices = new TreeSet<>();
   int count = 0;
   final long startNanos = NanoClock.currentTimeNanos();

   /**
    * Euclid's algorithm on doubles, with each remainder snapped by roundToStep; it stops once
    * either value is at most 1e-8 and returns the larger one. For example, x=0.75, y=0.5, step
    * 0.25 gives x=0.25, then y=0, so the result is 0.25.
    */
   double commonStep(double x, double y, double step) {
      assert x > 1e-08 && y > 1e-08;
      x = roundToStep(x, step);
      y = roundToStep(y, step);

      while (x > 1e-08 && y > 1e-08) {
         if (x > y)
            x = roundToStep(x % y, step);
         else
            y = roundToStep(y % x, step);
      }

      if (x > y)
         return x;
      else
         return y;
   }

   /**
    * Picks whichever is nearer to x, the nearest multiple of 1/256 or the nearest multiple of
    * step. For example, x=0.3 with step 0.25 gives 77/256 ≈ 0.3008 over 0.25.
    */
   private static double roundToStep(double x, double step) {
      double roundedTo256 = Math.round(x * 256) / 256.0;
      double roundedToStep = Math.round(x / step) * step;

      double result;
      if (Math.abs(x - roundedTo256) < Math.abs(x - roundedToStep))
         result = roundedTo256;
      else
         result = roundedToStep;
      return result;
   }

   /**
    * Multiplies price * 1e-5 by 10 until it reaches 1, counting the steps. For example, 150 gives
    * 0.0015, which takes three steps to pass 1, so the result is 3. Zero gives 0 and the sign is
    * ignored.
    */
   static int decimalDigits(double price) {
      price = Math.abs(price);
      if (price == 0)
         return 0;
      int digits = 0;
      double p4 = price * .00001;
      while (p4 < 1) {
         digits++;
         p4 *= 10;
      }
      return digits;
   }
}
