/*
 * Compound view that inflates an EditText with a clear button and copies a handful of XML
 * attributes onto the inner EditText. The button shows only while the field holds text. Every
 * constructor runs initViews, which must find both child views in the inflated layout before the
 * listeners are attached.
 */
package ezek.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.sellavel.tccgra.R;

public class ClearableEditText extends RelativeLayout {
	EditText edit_text;
	Button btn_clear;
	LayoutInflater inflater = null;
	
	public ClearableEditText(Context context) {
		super(context);
		initViews(context,null);
	}
	
	
	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context,attrs);
	}
	
	
	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context,attrs);
	}
	
	
	/**
	 * Inflating with attachToRoot true adds the layout's children to this RelativeLayout, so
	 * findViewById on this view reaches them.
	 */
	void initViews(Context context,AttributeSet attrs) {
		inflater =  (LayoutInflater)getContext().
			      getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		 inflater.inflate(R.layout.clearable_edit_text, this, true);		 
		 edit_text = (EditText) findViewById(R.id.clearable_edit);
		 
		  setEditText(context, edit_text,attrs);
		  btn_clear = (Button) findViewById(R.id.clearable_button_clear);
		  // Hidden at first; only the text watcher installed below makes it visible.
		  btn_clear.setVisibility(INVISIBLE);
		  clearText();
		  showHideClearButton();
		 
	}

	/**
	 * Attributes are matched by bare name, whatever their namespace, and applied in the order they
	 * appear.
	 */
	void  setEditText(Context context, EditText editText,AttributeSet attrs){
		 int i;
		 String attr,value;

		 // 由程式碼建立時沒有 XML 屬性
		 if (attrs == null) {
			 return;
		 }
	 
		 for(i=0;i<attrs.getAttributeCount();i++) {
			  attr = attrs.getAttributeName(i); 
		      value =  attrs.getAttributeValue(i);
		      if (attr.equals("maxLength")) {
		         InputFilter[] FilterArray = new InputFilter[1];
		         // Replaces any filters the EditText had with a single length limit; a non-numeric
		         // value throws NumberFormatException.
		         FilterArray[0] = new InputFilter.LengthFilter(Integer.valueOf(value));
		         editText.setFilters(FilterArray);
		      }else if (attr.equals("inputType")){
		    	  // Only hexadecimal values are applied, parsed from the third character on, e.g.
		    	  // "0x21" gives 33; other forms are ignored.
		    	  if (value.indexOf("0x") >  -1) {
		    	      editText.setInputType(Integer.valueOf(value.substring(2),16));
		    	  }
		      }else if (attr.equals("hint")) {
		    	  // A value containing "@" is taken as a numeric resource reference: the digits
		    	  // after the first character are parsed as a string resource id.
		    	  if (value.indexOf("@") > -1 ){
		    		  value = context.getString(Integer.parseInt(value.substring(1,value.length()))) ;
		    	  }
		    	  editText.setHint(value);
		      }else if (attr.equals("numeric")) {
		    	  // numeric 屬性不處理
		      }else if (attr.equals("imeOptions")) {
		    	  if (value.indexOf("0x") >  -1) {
		    	      editText.setImeOptions(Integer.valueOf(value.substring(2),16));
		    	  }
		      }else if (attr.equals("nextFocusRight")) {
		    	  // Read as a resource id, with -1 meaning the value is not a resource reference
		    	  // and nothing is set.
		    	  int id = attrs.getAttributeResourceValue(i,-1);		    	  
		    	  if (id != -1) {
		    		  editText.setNextFocusRightId(id);
		     	  }
		      }
		      
		  }

	}
	
	 
	
	/**
	 * Only installs the click listener; clicking empties the field, which in turn hides the button
	 * through the watcher.
	 */
	void clearText() {
		 btn_clear.setOnClickListener(new View.OnClickListener() {
		        @Override		        
		        public void onClick(View v) {
		            edit_text.setText("");
		        }
		    });
	}
	
	void showHideClearButton() {
		edit_text.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	            // Visibility follows the text length after every change, including changes made by
	            // setText.
	            if (s.length() > 0) {
	                btn_clear.setVisibility(View.VISIBLE);
	            } else {
	                btn_clear.setVisibility(View.INVISIBLE);
	            }
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
	        }

	        @Override
	        public void afterTextChanged(Editable s) { 
	        }
	    });
		
	}

	public Editable getText() {
		return edit_text.getText();
	}
	
	public EditText getEditText() {
		return edit_text;
	}

    
}
