/*
 * Builds a vertical LinearLayout that holds one reload icon in a horizontal row. Its position and
 * size are given in units of a 320-wide screen and scaled to the real width from DisplayInfo. The
 * view tree is built once, from the constructor; getRenewButton hands out the ImageView so callers
 * can attach a click handler.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.pelleria.R;

public class RenewButtonLayout  extends LinearLayout {
    private Activity activity;
    private DisplayInfo disp;
    private LinearLayout linerLayout;
    private ImageView btn;


    public RenewButtonLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        this.disp = new DisplayInfo(activity);

        setRenewButton();
    }

    // 320幅基準の座標、サイズでリロードボタンを追加
    protected void setRenewButton() {
        LinearLayout.LayoutParams lp;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);


        linerLayout = new LinearLayout(activity);
        linerLayout.setOrientation(LinearLayout.HORIZONTAL);
        int btn_x = constant.RENEW_BUTTON_PADDING_HORIZONTAL;
        int btn_y = constant.RENEW_BUTTON_PADDING_TOP;
        // With the right-align flag set, the horizontal padding is measured from the right edge
        // and the icon width is subtracted, so the icon ends at the screen edge.
        btn_x = getPaddingSize(btn_x, constant.RENEW_BUTTON_ICON_RIGHT);
        btn_y = getPaddingSizeY(btn_y);
        linerLayout.setPadding(btn_x, btn_y,0,0);

        this.btn = new ImageView(activity);
        btn.setImageResource(R.drawable.header_reload);
        btn.setScaleType(ImageView.ScaleType.FIT_XY);


        // The height is derived from the drawable's aspect ratio, so the icon keeps its
        // proportions at any screen width.
        lp = new LinearLayout.LayoutParams(getIconWidth(), getIconHeight());
        linerLayout.addView(btn, lp);

        addView(linerLayout);

    }

    public ImageView getRenewButton() {
        return this.btn;
    }

    private int getPaddingSizeY(int size){
        return getPaddingSize(size, false);
    }
    private int getPaddingSize(int size, boolean isFromRight){
        // Multiplies before dividing so integer division loses little. For a 1080-px display: icon
        // width = 1080*69/320 = 232, and right-based padding 0 gives 1080*(320-0)/320 - 232 = 848
        // px of left padding.
        return isFromRight?disp.getWidth() * (getDisplayWidth() - size)/getDisplayWidth() - getIconWidth():disp.getWidth() * size/getDisplayWidth();
    }

    public int getIconHeight(){
        // Decodes the bitmap on every call only to read its pixel size. Height = width * h / w,
        // truncated to int.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.header_reload);
        return (int) (getIconWidth()*bitmap.getHeight() * 1.0/bitmap.getWidth());
    }
    public int getIconWidth(){
        return disp.getWidth() * constant.RENEW_BUTTON_ICON_WIDTH_BASE /getDisplayWidth();
    }

    private int getDisplayWidth(){
        return 320;
    }
}
