/*
 * Lets the user pick three face photos (straight, left and right) for a ModelDef held by the
 * fragment. onCreateView takes the ModelDef from saved state when it holds the key, otherwise from
 * the arguments, otherwise creates a new one, and onSaveInstanceState writes it back under the
 * same key. onViewCreated binds one ImageSelector to each image view, each paired with a side of
 * that ModelDef and a direction. It adds the three selectors as view-less fragments in one
 * transaction so each receives its own onActivityResult. Choosing the gallery option starts a
 * gallery intent from that selector; the returned file is moved into a staging directory under the
 * direction's name and shown in its view.
 */
package com.selverel.galderma.visualiser.faceselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selverel.galderma.R;
import com.selverel.galderma.data.GaldermaDir;
import com.selverel.galderma.utils.DrawableLoader;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.video.camera.AspectRetainDrawable;
import com.selverel.utils.FilePaths;
import com.selverel.utils.GalleryUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FaceSelectFragment extends Fragment
{
	ModelDef mModelDef;
	ImageSelector mStraightFace;
	ImageSelector mLeftFace;
	ImageSelector mRightFace;
	/**
	 * Constant names serve as Bundle keys; modelDef keys the ModelDef in both arguments and saved
	 * state.
	 */
	enum Params{modelDef};
	
	
	/**
	 * The constant's name becomes the staged file's base name and is also handed to GalleryUtils.
	 */
	enum ModelDirection{straight, left,right};
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.galderma_face_selector, container, false);
		Bundle bundle = getArguments();
		// Saved state wins over the arguments only when it actually contains the ModelDef key.
		if(savedInstanceState!=null && savedInstanceState.containsKey(Params.modelDef.name()) ){
			bundle = savedInstanceState;
		}
		// With neither arguments nor usable saved state, the fragment starts from an empty
		// ModelDef.
		if(bundle==null){
			mModelDef = new ModelDef();
		}else{
			mModelDef =(ModelDef) bundle.getSerializable(Params.modelDef.name());
		}
		return rootView;
	}
	public void onSaveInstanceState(Bundle outState) {
		   super.onSaveInstanceState(outState);
		   // Skipped when mModelDef is null, so the key is then absent and onCreateView falls back
		   // to the arguments.
		   if(mModelDef!=null){
			   outState.putSerializable(Params.modelDef.name(), mModelDef);
		   }
		}
	
	/**
	 * Has no view of its own. It is added to the fragment manager so it can use getActivity() and
	 * receive onActivityResult for the image view it was given. Public with a no-arg constructor,
	 * so the system can re-create it with the activity; that copy has no image view.
	 */
	public static class ImageSelector extends Fragment
	{
		public ImageSelector(){
		}
		
		/**
		 * The ModelDef side this selector was built for, shared with the parent's mModelDef.
		 */
		ModelDef.ModelSide mModelSide;
		ModelDirection mModelDir;
		File mSelectedFile;
		ImageView mImageView;
		
		/**
		 * Each option carries the string resource id used for its label in the choice dialog.
		 */
		enum SelectPopup{
			gallery(R.string.album),
			camera(R.string.camera),
			editPoints(R.string.editPoints);
			int id;
			SelectPopup(int i){
				id=i;
			}
		};
		
		public ImageSelector(ImageView imageView, ModelDef.ModelSide modelSide, ModelDirection modelDir){
			mImageView = imageView;
			mModelSide = modelSide;
			mModelDir = modelDir;
			  mImageView.setOnClickListener(new View.OnClickListener() {
				    // Resolves a label through the activity, so the selector must be attached when
				    // the image is clicked.
				    public String getString(SelectPopup popup){
				    	return getActivity().getString(popup.id);
				    }
	           	 public void onClick(View v) {
	       		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	       		    //Create and populate the options
	       		    String[] options = {
	       		    	getString(SelectPopup.gallery),
	       		    	getString(SelectPopup.camera),
	       		    	getString(SelectPopup.editPoints)
	       		    };
	       		    // Kept in the same order as options, so the dialog's which index maps straight
	       		    // back to the enum.
	       		    final SelectPopup[] enumOptions = new SelectPopup[]{
	       		    		SelectPopup.gallery,
	       		    		SelectPopup.camera,
	       		    		SelectPopup.editPoints
	       		    };
	       		    builder.setItems(options, new DialogInterface.OnClickListener() {
	       		        public void onClick(DialogInterface dialog, int which) {
	       		        	SelectPopup selectedPopup = enumOptions[which];
	       		        	if(selectedPopup.equals(SelectPopup.gallery)){
	       		        		GalleryUtils.startGalleryIntent(ImageSelector.this,mModelDir);
	       		        	}else if(selectedPopup.equals(SelectPopup.camera)){
	       		        		
	       		        	}else if(selectedPopup.equals(SelectPopup.editPoints)){
	       		        		
	       		        	}
	       		        }
	       		    });
	       		    builder.show();
	           	 }
	 		    
			  }); 
			  
		}
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data){
			// A fresh GalleryUtils for the same fragment and direction processes the result; its
			// REQUEST_GALLERY identifies the gallery request.
			GalleryUtils gallery = new GalleryUtils(this, mModelDir);
			  // Cancelled results and any other request code are ignored.
			  if( resultCode != Activity.RESULT_CANCELED && gallery.REQUEST_GALLERY == requestCode)
			    {
			    	gallery.start(requestCode, resultCode, data, new GalleryUtils.OnFileObtainedListener()
			    	{
			  		
			        	@Override
			        	public void OnFileObtained(String fileName) {
			        		// Example: if getExtension gives jpg for the picked file, a straight
			        		// selector stages it as stagingmodel/straight.jpg; with no extension
			        		// the name is just straight.
			        		String ext = FilePaths.getExtension(fileName);
			        		if(ext==null){
			        			ext = "";
			        		}else{
			        			ext = "."+ext;
			        		}
			        		File stagingDir = GaldermaDir.mainDir("stagingmodel");
			        		File modelFile = new File(stagingDir,mModelDir.name()+ext);
			        		try {
								// The old staged file is removed first because commons-io moveFile
								// refuses an existing destination.
								FileUtils.deleteQuietly(modelFile);
			        			FileUtils.moveFile(new File(fileName), modelFile);
			        		} catch (IOException e) {
			        			// The listener method cannot throw IOException, so the failure is
			        			// rethrown unchecked.
			        			throw new RuntimeException("could not move file to "+modelFile,e);
			        		}
			        		mSelectedFile = modelFile;
			        		loadImage();
			        	}
			      	},true);  
			  
			    }
		}
		
		/**
		 * Decodes the staged file, wraps it in an AspectRetainDrawable with fillBounds set, and
		 * lets FIT_XY stretch that wrapper over the whole view.
		 */
		public void loadImage(){
			Drawable drawable = DrawableLoader.decode(mSelectedFile);
        	AspectRetainDrawable aspect = new AspectRetainDrawable(drawable);
        	aspect.fillBounds(true);
        	mImageView.setImageDrawable(aspect);
        	mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
	}
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ImageView straightImageView = (ImageView) view.findViewById(R.id.straightFace);
		mStraightFace = new ImageSelector(straightImageView, mModelDef.mFrontSide,ModelDirection.straight);
		ImageView leftImageView = (ImageView) view.findViewById(R.id.leftFace);
		mLeftFace = new ImageSelector(leftImageView, mModelDef.mLeftSide,ModelDirection.left);
		ImageView rightImageView = (ImageView) view.findViewById(R.id.rightFace);
		mRightFace = new ImageSelector(rightImageView, mModelDef.mRightSide,ModelDirection.right);
	
		// Adds the selectors with no tag; commit is asynchronous, so they attach after this method
		// returns.
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(mStraightFace, null);
		transaction.add(mLeftFace, null);
		transaction.add(mRightFace, null);
		transaction.commit();
	}
	
	
	
}
