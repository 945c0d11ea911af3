/*
 * Runs a questionnaire for one facial area, starting a TreatmentOpportunityView at the
 * decision-tree node that matches the effect passed to newInstance. newInstance packs the effect
 * name and a serializable ModelDef into the arguments; onCreateView unpacks them and picks the
 * start node, and onViewCreated shows it. The view reports back through the delegate methods,
 * which forward the reached product, the effect and the model, or a cancel, to the nearest parent
 * implementing ProductOpener.
 */
package com.selverel.galderma.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.base.BaseFragment;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.processor.TreatmentEffects;
import com.selverel.galderma.widgets.ProductPageView;
import com.selverel.galderma.widgets.treatmentopportunity.TreatmentOpportunityTree.DecisionTree;
import com.selverel.galderma.widgets.treatmentopportunity.TreatmentOpportunityView;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ViewUtils;

public class TreatmentOpportunity extends BaseFragment implements TreatmentOpportunityView.TreatmentOpportunityDelegate {

	/**
	 * Constant names must match TreatmentEffects.Effect names, because onProductReached converts
	 * between them by name with valueOf.
	 */
	public enum EffectEnum {
		smileLines,
		lips,
		frownLines,
		philtrum
	}

	public enum Params {
		effect,
		modelDef
	}

	FrameLayout mNextFragmentContainer;
	TreatmentOpportunityView mTreatmentOpportunityView;

	EffectEnum                      mEffect;
	ModelDef                        mModelDef;
	DecisionTree mStartNode;
	ProductPage mProductPage;

	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FlurryTracker.logEvent(FlurryTracker.TreatmentQuestionnaire);

		mView = inflater.inflate(R.layout.fragment_treatment_opportunity, container, false);


		// Arguments must come from newInstance; without them getArguments() is null and this line
		// throws NullPointerException.
		String effectName = getArguments().getString(Params.effect.name());
		mModelDef = (ModelDef) getArguments().getSerializable(Params.modelDef.name());

		// effectName was written as effect.name(), so valueOf turns it back into the same
		// constant.
		mEffect = EffectEnum.valueOf(effectName);
		// Maps each effect to its tree root, e.g. philtrum starts at NOSEMOUTH.
		switch(mEffect) {
			case frownLines:
				mStartNode = DecisionTree.FROWN;
				break;
			case lips:
				mStartNode = DecisionTree.LIPS;
				break;
			case philtrum:
				mStartNode = DecisionTree.NOSEMOUTH;
				break;
			case smileLines:
				mStartNode = DecisionTree.SMILE;
				break;
			default:
				throw new RuntimeException("wtf");
		}

		mTreatmentOpportunityView = (TreatmentOpportunityView) mView.findViewById(R.id.treatment_opportunity_view);
		mTreatmentOpportunityView.setDelegate(this);

		mNextFragmentContainer = (FrameLayout) mView.findViewById(R.id.treatment_opportunity_next_fragment);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the parent's bottom nav bar each time the fragment resumes.
		FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar(null);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// mStartNode was set in onCreateView, which always runs before this method.
		mTreatmentOpportunityView.show(mStartNode);
	}

	public static TreatmentOpportunity newInstance(EffectEnum effect, ModelDef model) {
		// Rejects a null effect at once, since onCreateView needs a valid effect name; the model
		// is not checked and may be stored as null.
		if (effect == null)
			throw new NullPointerException("effect is null");

		TreatmentOpportunity f = new TreatmentOpportunity();

		Bundle args = new Bundle();
		args.putSerializable(Params.modelDef.name(), model);
		args.putString(Params.effect.name(), effect.name());
		f.setArguments(args);

		return f;
	}

	@Override
	public void onStart() {
		super.onStart();

		ViewUtils.matchParent(getView());
	}

	@Override
	public void onProductReached(DecisionTree product) {
		// valueOf throws IllegalArgumentException if the reached DecisionTree node has no Product
		// constant of the same name; with no ProductOpener parent the event is dropped.
		ProductOpener delegate = FragmentUtils.getParent(this, ProductOpener.class);
		if (delegate != null)
			delegate.onProductReached(
					ProductPageView.Product.valueOf(product.name()),
					TreatmentEffects.Effect.valueOf(mEffect.name()),
					mModelDef);
	}

	@Override
	public void onClose() {
		// With no ProductOpener parent, closing the questionnaire has no effect here.
		ProductOpener delegate = FragmentUtils.getParent(this, ProductOpener.class);
		if (delegate != null)
			delegate.onProductReachedCancel();
	}

	public interface ProductOpener {
		void onProductReached(ProductPageView.Product product, TreatmentEffects.Effect effect, ModelDef model);
		void onProductReachedCancel();
	}
}
