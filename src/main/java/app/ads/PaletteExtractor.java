package app.ads;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.collection.ColorCounter;

/**
 * Derives a dominant color from the left edge column of the image and primary, secondary and
 * accent colors from the whole image. All work happens in the constructor, so the getters can be
 * called immediately after construction.
 */
public class PaletteExtractor {

	private final Bitmap scaledBitmap;
	// minimum share of the image height a color should occupy to be considered
	private final double minPixelRatio = 0.01;
	// share a second color must have of the first
	private final double secondaryRatio = 0.3;
	private ColorCounter histogram;
	// colors are saturated up to reach this minimum saturation in HSV space
	private final float minSaturation = 0.15f;

	// width and height the bitmap is scaled to before sampling
	private final int sampleSize = 120;

	private int dominantColor;
	private Integer primaryColor = null;
	private Integer secondaryColor = null;
	private Integer accentColor = null;


	/**
	 * Extracts a palette from a bitmap
	 * 
	 * @param bitmap the bitmap with the needed colors
	 */
	public PaletteExtractor(Bitmap bitmap) {
		// Scales to a fixed 120x120 without filtering, whatever the source aspect ratio. At most
		// 14,400 pixels are sampled.
		scaledBitmap = Bitmap.createScaledBitmap(bitmap, sampleSize,
				sampleSize, false);
		assignColors(bitmap);
	}

	/**
	 * Picks parsed colors from image
	 * 
	 */
	private void assignColors(Bitmap source) {
		// find dominant colors
		dominantColor = findDominantColor();

		// now pick different colors for primary, accent and secondary
		if (scaledBitmap != null && scaledBitmap != source && !scaledBitmap.isRecycled()) {
			// The bitmap is recycled only after findDominantColor has read every pixel. The
			// histogram it filled is all that pickAccentColors needs. An immutable 120x120 source
			// comes back from createScaledBitmap as itself; it is the caller's and is kept.
			scaledBitmap.recycle();
		}
		// Depends on findDominantColor having run first, which creates and fills histogram.
		pickAccentColors(histogram);
		boolean dark = isDark(dominantColor);
		// Any slot left empty falls back to white on a dark dominant color and black on a light
		// one. This keeps the int getters from unboxing null.
		if (primaryColor == null)
			if (dark)
				primaryColor = Color.WHITE;
			else
				primaryColor = Color.BLACK;
		if (secondaryColor == null)
			if (dark)
				secondaryColor = Color.WHITE;
			else
				secondaryColor = Color.BLACK;
		if (accentColor == null)
			if (dark)
				accentColor = Color.WHITE;
			else
				accentColor = Color.BLACK;
	}

	/**
	 * Picks the dominant color from the colors of the left edge column. For
	 * a color to be considered, it must occupy a decent amount of the edge.
	 * Black and white colors are skipped where another color passes the ratio
	 * requirement.
	 */
	private int findDominantColor() {
		int h = scaledBitmap.getHeight();
		int w = scaledBitmap.getWidth();
		histogram = new ColorCounter();

		// Counts only column 0. The histogram below counts every pixel, including that column.
		ColorCounter edgeCounts = new ColorCounter();

		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				if (i == 0)
					edgeCounts.add(scaledBitmap
							.getPixel(i, j));

				histogram.add(scaledBitmap.getPixel(i, j));
			}
		}
		// find edge dominant
		ArrayList<ColorCount> colorCounts = new ArrayList<ColorCount>();
		// With the fixed height of 120, (int) (120 * 0.01) = 1, so every color present on the edge
		// passes.
		int thresh = (int) (h * minPixelRatio);
		for (Iterator<Integer> e = edgeCounts.iterator(); e.hasNext();) {
			Integer color = e.next();
			int count = edgeCounts.getCount(color);
			// ignore if it doesn't meet the threshold requirement
			if (count < thresh)
				continue;
			colorCounts.add(new ColorCount(color.intValue(), count));
		}

		// ColorCount orders by count descending, so the iterator starts with the largest count.
		Collections.sort(colorCounts);
		// iterate thru until first color that isn't black or white is found
		Iterator<ColorCount> iterator = colorCounts.iterator();

		// No edge color reached the threshold.
		if (!iterator.hasNext()) {
			// no edge dominant, return black
			return Color.BLACK;
		}

		ColorCount appDominant = iterator.next();
		// Neutral means all RGB channels are above 0.91 or all are below 0.09.
		if (!appDominant.isNeutral()) {
			// it should be this first one
			return appDominant.getColor();
		}
		// else, we have neutral edge dominant, we try to use the next color
		// either it passed the ratio requirements or it is neutral, if it
		// passed the ratio, we will return neutral, otherwise, return this
		while (iterator.hasNext()) {
			ColorCount aCount = iterator.next();
			// Counts of 20 against 40 give 0.5, which passes the 0.3 ratio.
			double ratio = (double) aCount.getCount() / appDominant.getCount();
			if (ratio > secondaryRatio) {
				// continue to search for first non neutral color till it
				// passes the ratio requirement
				if (!aCount.isNeutral()) {
					// Only a non-neutral color that passes the ratio replaces the first color.
					// Neutral colors that pass are skipped and the search continues.
					appDominant = aCount;
					break;
				}
			} else {
				// fails the ratio, return the neutral
				break;
			}
		}
		return appDominant.getColor();
	}


	/**
	 * Picks three other colors from the bitmap to serve as our other colors
	 * 
	 * @param c ColorCounter contains the pixel count for each color on this
	 *            bitmap
	 */
	private void pickAccentColors(ColorCounter c) {
		// only colors of opposite lightness to the dominant color are
		// candidates; they must contrast with the dominant color and be
		// distinct from the colors already picked
		Iterator<Integer> it = c.iterator();
		ArrayList<ColorCount> oppositeColors = new ArrayList<ColorCount>();
		// A candidate must fall on the opposite side of the 0.5 luminance split from the dominant
		// color.
		boolean oppositeDominantColor = !isDark(dominantColor);
		while (it.hasNext()) {
			int thisColor = it.next();
			// Saturation is raised before the lightness test, so the test and the stored color
			// both use the adjusted value.
			int saturatedColor = withMinSaturation(thisColor, minSaturation);

			if (isDark(saturatedColor) == oppositeDominantColor) {
				// colors just the exact opposite of dominant, ranked by how often the source color
				// occurs
				int count = c.getCount(thisColor);
				// Several source colors can saturate to the same color, so the list can hold
				// duplicates. isDistinct keeps those out of the secondary and accent slots.
				oppositeColors.add(new ColorCount(saturatedColor, count));
			}
		}

		Collections.sort(oppositeColors);
		for (ColorCount cc : oppositeColors) {
			int thisColor = cc.getColor();
			// Slots fill in order. A candidate is only tried for the first empty slot, and if it
			// is rejected there it is not offered to a later slot.
			if (primaryColor == null) {
				if (hasContrast(thisColor, dominantColor)) {
					primaryColor = thisColor;
				}
			} else if (secondaryColor == null) {
				if (isDistinct(primaryColor, thisColor)
					&& hasContrast(thisColor, dominantColor)) {
					secondaryColor = thisColor;
				}
			} else // tertiary
			if (accentColor == null && isDistinct(secondaryColor, thisColor)
					&& isDistinct(primaryColor, thisColor) && hasContrast(thisColor, dominantColor)) {
				accentColor = thisColor;
				// All three slots are set, so the remaining candidates are skipped.
				break;
			}
		}
	}

	/**
	 * Returns whether the luminance contrast ratio of the two colors is
	 * above 1.6.
	 * 
	 * @param color
	 * @param background
	 * @return true if the contrast ratio between color and background is
	 *         greater than 1.6
	 */
	private boolean hasContrast(int color, int background) {
		// Contrast ratio in the form (lighter + 0.05) / (darker + 0.05), computed on channel
		// values without linearization.
		double R = Color.red(color) / 255d;
		double G = Color.green(color) / 255d;
		double B = Color.blue(color) / 255d;

		double back_R = Color.red(background) / 255d;
		double back_G = Color.green(background) / 255d;
		double back_B = Color.blue(background) / 255d;

		// weighted luminance, since perception of luminance is uneven across
		// the spectrum
		double color_CIE_L = (0.2126 * R + 0.7152 * G + 0.0722 * B);
		double background_CIE_L = (0.2126 * back_R + 0.7152 * back_G + 0.0722 * back_B);

		double contrast;
		// Dividing the lighter by the darker keeps the ratio at 1 or more. The +0.05 avoids
		// dividing by zero for black. Black against white gives 1.05 / 0.05 = 21.
		if (color_CIE_L > background_CIE_L)
			contrast = (color_CIE_L + 0.05)
				/ (background_CIE_L + 0.05);
		else
			contrast = (background_CIE_L + 0.05)
				/ (color_CIE_L + 0.05);

		return contrast > 1.6;
	}

	/**
	 * Weighted luminance below 0.5 counts as dark. Pure red (0.2126) is dark and pure green
	 * (0.7152) is light.
	 */
	private boolean isDark(int color) {
		double R = Color.red(color) / 255d;
		double G = Color.green(color) / 255d;
		double B = Color.blue(color) / 255d;
		double CIE_L = 0.2126 * R + 0.7152 * G + 0.0722 * B;
		return CIE_L < 0.5;
	}

	/**
	 * Determines whether two colors are distinct
	 */
	private boolean isDistinct(int first, int second) {
		// Alpha is compared along with RGB. Red 1.0 against 0.7 differs by 0.3, which is over
		// 0.25, so the colors are distinct.
		double r1 = Color.red(first) / 255d;
		double g1 = Color.green(first) / 255d;
		double b1 = Color.blue(first) / 255d;
		double a1 = Color.alpha(first) / 255d;
		double r2 = Color.red(second) / 255d;
		double g2 = Color.green(second) / 255d;
		double b2 = Color.blue(second) / 255d;
		double a2 = Color.alpha(second) / 255d;

		double colorDistance = .25;

		// at least one channel must differ by more than 0.25
		if (Math.abs(r1 - r2) > colorDistance || Math.abs(g1 - g2) > colorDistance
			|| Math.abs(b1 - b2) > colorDistance || Math.abs(a1 - a2) > colorDistance) {
			// not distinct if both colors are gray, i.e. their R, G and B
			// channels lie within 3% of each other
			if ((Math.abs(r1 - g1) < 0.03 && Math.abs(r1 - b1) < 0.03)
				&& (Math.abs(r2 - g2) < 0.03 && Math.abs(r2 - b2) < 0.03)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the dominant color of this palette.
	 */
	public int getDominantColor() {
		return dominantColor;
	}

	/**
	 * Returns the accent color.
	 */
	public int getAccentColor() {
		return accentColor;
	}

	/**
	 * Returns the primary color.
	 */
	public int getPrimaryColor() {
		return primaryColor;
	}

	/**
	 * Returns the secondary color.
	 */
	public int getSecondaryColor() {
		return secondaryColor;
	}

	/**
	 * Internal class used to represent the colors ordered by number of pixels.
	 */
	private class ColorCount implements Comparable {
		private final int color;
		private final int count;

		public ColorCount(int color, int count) {
			this.color = color;
			this.count = count;
		}

		public int compareCount(ColorCount other) {
			// Larger counts first.
			if (getCount() > other.getCount()) {
				return -1;
			}
			if (getCount() == other.getCount()) {
				return 0;
			}
			return 1;
		}

		@Override
		public int compareTo(Object o) {
			return compareCount((ColorCount) o);
		}

		public int getColor() {
			return color;
		}

		public int getCount() {
			return count;
		}

		/**
		 * Determines whether this color is a neutral color (near white or
		 * near black)
		 */
		public boolean isNeutral() {
			double R = Color.red(color) / 255d;
			double G = Color.green(color) / 255d;
			double B = Color.blue(color) / 255d;
			double lumThresh = 0.91;
			double lumLowThresh = 0.09;
			if (R > lumThresh && G > lumThresh && B > lumThresh)
				return true;
			if (R < lumLowThresh && G < lumLowThresh && B < lumLowThresh)
				return true;
			return false;
		}
	}

	/**
	 * Modifies this color so that it ends up with sufficient saturation.
	 * 
	 * @param color the color to be modified
	 * @param minSaturation the minimum saturation, must be between [0,1]
	 */
	private int withMinSaturation(int color, float minSaturation) {
		// Only raises saturation. Hue and value are kept. HSVToColor(float[]) returns an opaque
		// color, so alpha is lost only for colors that get adjusted.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		if (hsv[1] < minSaturation) {
			hsv[1] = minSaturation;
			return Color.HSVToColor(hsv);
		}
		return color;
	}
}
