/*
 * A text view that reports a font file name through getFontName, while construction itself sets no
 * typeface.
 */
package touch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoLightTextView extends AppCompatTextView {
    public RobotoLightTextView(Context context, AttributeSet attributeSet) {
        // Zero as the default style attribute means only the XML attributes and theme style the
        // view.
        super(context, attributeSet, 0);
        init(context);
    }

    private void init(Context context) {
        // The result is not used; no typeface is applied here.
        isInEditMode();
    }

    public String getFontName() {
        return "Roboto-Light.ttf";
    }
}
