/*
 * Compound input field that inflates a layout holding a text box and an eye icon. It reads the XML
 * attributes isPassword, hintText and showBackground, and lets the icon switch the text between
 * hidden and visible. Views are looked up before the attributes are read, because reading them
 * already writes the hint and background into the text box.
 */
package com.belrato.filapp.CustomLayoutComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrato.filapp.R;

public class PasswordEditText extends LinearLayout {

    private EditText editText;
    private ImageView imageView;

    /**
     * Whether the icon has revealed the text; starts hidden and flips on each click.
     */
    boolean showingPassword = false;
    boolean isPassword;

    public PasswordEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        inflate(context, R.layout.password_textview, this);

        initComponents();
        getSettingsData(context, attrs);

        // Applies the attribute, so a field declared with isPassword false gets no icon and plain
        // text input.
        isPassword(isPassword);

        initListeners();
    }

    private void initComponents(){
        editText = findViewById(R.id.editText);
        imageView = findViewById(R.id.imageButton);

    }


    private void getSettingsData(Context context, AttributeSet attrs){
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText);

        // isPassword defaults to true.
        isPassword = styledAttrs.getBoolean(R.styleable.PasswordEditText_isPassword, true);
        editText.setHint(styledAttrs.getString(R.styleable.PasswordEditText_hintText));

        // showBackground defaults to true; false clears the text box background with resource 0.
        if(!styledAttrs.getBoolean(R.styleable.PasswordEditText_showBackground, true)){
            editText.setBackgroundResource(0);
        }

        // TypedArray instances are pooled and must be released once read.
        styledAttrs.recycle();
    }

    public void isPassword(boolean isPassword){
        // Does not reset showingPassword, so the next icon click flips from whatever state it last
        // had.
        if (!isPassword){
            imageView.setVisibility(GONE);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else{
            imageView.setVisibility(VISIBLE);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    public void isEmail(boolean isEmail){
        // Passing false leaves the field unchanged.
        if (isEmail){
            imageView.setVisibility(GONE);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        }
    }

    public void setHint(String hint){
        editText.setHint(hint);
    }

    public void initListeners(){
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the state, swaps the icon and resets the input type;
                // setSelection then puts the cursor back at the end of the text.
                showingPassword = !showingPassword;

                if (showingPassword){
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility_off));
                    editText.setSelection(editText.getText().length());
                }
                else{
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility));
                    editText.setSelection(editText.getText().length());
                }
            }
        });
    }

    public String getText(){
        return editText.getText().toString();
    }

    public Editable getEditableText(){
        return editText.getEditableText();
    }

    public EditText getEditText(){
        return editText;
    }
}
