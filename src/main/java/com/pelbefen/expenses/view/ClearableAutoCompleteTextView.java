/*
 * An auto-complete text field with a clear icon at its right edge, which also tracks whether the
 * text came from a chosen suggestion. The text watcher shows the icon on the first edit and drops
 * the selected flag on any edit. Picking a suggestion or calling setItemSelected sets the flag
 * again. A release over the icon runs onClear, and every change of the flag is reported to the
 * optional listener.
 */
package com.pelbefen.expenses.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.pelbefen.expenses.R;
import com.pelbefen.util.UIFunctionality;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView
{
	public ClearableAutoCompleteTextView
	(
		Context context,
		AttributeSet attrs,
		int defStyle
	)
	{
		super( context, attrs, defStyle );
		setInitialValues();
	}

	public ClearableAutoCompleteTextView( Context context, AttributeSet attrs )
	{
		super( context,attrs );
		setInitialValues();
	}

	public ClearableAutoCompleteTextView( Context context )
	{
		super( context );
		setInitialValues();
	}
	
	/**
	 * Mirrors whether the icon is set as the right drawable; setClearButton flips it rather than
	 * setting it, so it must stay in step with the drawable.
	 */
	private boolean				mIsClearButtonShown;
	private Drawable				mImgClearButton;
	private boolean				mIsItemSelected;
	private OnNotifyChangeListener	mOnNotifyChangeListener;
	
	public void setOnNotifyChangeListener( OnNotifyChangeListener mOnNotifyChangeListener )
	{
		this.mOnNotifyChangeListener = mOnNotifyChangeListener;
	}
	
	/**
	 * setText runs the watcher first, which resets the flag, and only then is the final value
	 * applied, so the listener hears twice; empty text counts as not selected and text must be
	 * non-null because isEmpty is called on it.
	 */
	public void setItemSelected( String text )
	{
		setText( text );
		setIsItemSelected( !text.isEmpty() );
	}
	
	public boolean getIsItemSelected()
	{
		return mIsItemSelected;
	}
	
	private void setInitialValues()
	{
		setIsItemSelected( false );
		mIsClearButtonShown = false;
		mImgClearButton = UIFunctionality.getDrawable( getContext(), R.drawable.ic_clear_grey );
		
		setOnTouchListener(
			new OnTouchListener()
			{
				@Override
				public boolean onTouch( View v, MotionEvent event )
				{
					final Drawable imgClear = mImgClearButton;
					final ClearableAutoCompleteTextView textView = ClearableAutoCompleteTextView.this;
					
					// Index 2 of the compound drawables is the right one; with no icon shown the
					// touch passes on to normal handling.
					if( textView.getCompoundDrawables()[ 2 ] == null )
						return false;
						
					if( event.getAction() != MotionEvent.ACTION_UP )
						return false;
						
					// only a release over the clear icon on the right clears the text
					if( event.getX() > textView.getWidth() - textView.getPaddingRight() - imgClear.getIntrinsicWidth() )
					{
						onClear();
						return true;
					}

					return false;
				}
			}
		);
		
		addTextChangedListener(
			new TextWatcher()
			{
				@Override
				public void afterTextChanged( Editable s )
	            {
					// Only the first edit after the icon was hidden shows it; later edits leave it
					// alone because setClearButton toggles.
					if( !mIsClearButtonShown )
						setClearButton();

					if( mIsItemSelected )
						setIsItemSelected( false );
	            }

				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after )
	            {
					// nothing to do
	            }

				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count )
	            {
					// nothing to do
	            }
			}
		);
		
		setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView<?> adapter, View view, int position, long id )
	            {
					setIsItemSelected( true );
	            }
			}
		);
		
	}

	/**
	 * The watcher shows the icon only if it was hidden, so the toggle that follows always leaves
	 * it hidden.
	 */
	public void onClear()
	{
		setText( "" );
		setIsItemSelected( false );
		setClearButton();
	}

	private void setIsItemSelected( boolean isSelected )
	{
		mIsItemSelected = isSelected;
		
		if( mOnNotifyChangeListener != null )
			mOnNotifyChangeListener.notifyChange();
	}

	private void setClearButton()
	{
		mIsClearButtonShown = !mIsClearButtonShown;
		setCompoundDrawablesWithIntrinsicBounds( null, null, mIsClearButtonShown ? mImgClearButton : null, null );
	}

	public interface OnNotifyChangeListener
	{
		public void notifyChange();
	}

}
