/*
 * A row for one ruby purchase option. It has a count text, an optional description, an icon, a
 * price button that carries the click listener, and a bottom line that can be shown or hidden.
 */
package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;

public class ChildButtonRowRuby extends RelativeLayout {

    private TextView rubyCountText;
    private TextView rubyDescriptionText;
    private ImageView rubyImage;
    private Button priceButton;
    private View baseLine;

    public ChildButtonRowRuby(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChildButtonRowRuby(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_child_button_ruby, this, true);
        rubyCountText = (TextView) findViewById(R.id.purchasing_num_rubies1);
        rubyDescriptionText = (TextView) findViewById(R.id.ruby_description);
        rubyImage = (ImageView)findViewById(R.id.small_ruby_image1);
        priceButton = (Button)findViewById(R.id.img_button1);
        baseLine =  findViewById(R.id.base_line1);
    }

    /**
     * A null description hides its view with GONE. A non-null one only sets the text, so a view
     * hidden by an earlier null call stays hidden.
     */
    public void setRubyInfo(String rubyCountString,String rubyDescriptionString) {
        rubyCountText.setText(rubyCountString);
        if(rubyDescriptionString==null){
            rubyDescriptionText.setVisibility(View.GONE);
        }else{
            rubyDescriptionText.setText(rubyDescriptionString);
        }
    }
    public void setRubyImg(int id) {
        rubyImage.setImageResource(id);
    }
    public void setPrice(String priceString) {
        priceButton.setText(priceString);
    }
    public void setButton(View.OnClickListener l) {
        priceButton.setOnClickListener(l);
    }
    /**
     * The tag is stored on the price button, which is the view the listener receives, so one
     * listener can serve many rows through view.getTag().
     */
    public void setPriceWithListener(String tag, View.OnClickListener l) {
        priceButton.setTag(tag);
        priceButton.setOnClickListener(l);
    }
    /**
     * Hiding uses GONE, so the line takes no space.
     */
    public void setDivVisibility(boolean isVisible){
        if(isVisible)
            this.baseLine.setVisibility(View.VISIBLE);
        else
            this.baseLine.setVisibility(View.GONE);
    }
}
