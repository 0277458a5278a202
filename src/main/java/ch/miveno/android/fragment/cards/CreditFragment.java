/*
 * Opens credit packs for the current user and reveals their cards one at a time. A tap on the
 * content resets the three card slots and asks the API client to redeem the user's next credit,
 * and the result arrives through updateUi. The tap counts only while no pack is open and no
 * request is pending. On success, showNextCard and startCardAnim call each other through the
 * animation's end listener, flying one image into each slot, instant prizes first and then regular
 * cards. When the images run out, the pack either closes again for the next credit or the fragment
 * leaves the back stack.
 */
package ch.miveno.android.fragment.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Image;
import ch.miveno.mediamarkt.android.R;

public class CreditFragment extends BaseFragment {

  private Animation animPackBottom, animPackBottomReverse;
  private Animation animPackTop, animPackTopReverse;
  /**
   * Position of the card being revealed; -1 means no pack is open, which is the state the tap
   * handler requires before it redeems.
   */
  private int       m_cardIndex = -1;
  private View[]        m_cardImgs;
  private NetworkImageView m_imgCard;
  private ImageView        m_imgPackBottom;
  private ImageView        m_imgPackTop;
  /**
   * Image waiting to fly to the next slot; null once it has been handed to an animation, or when
   * no card is left.
   */
  private Image m_nextImg;
  private Credit m_redeemedCredit;
  /**
   * Set while a redemption request is pending, so further taps send no second request.
   */
  private boolean m_redeeming;

  public CreditFragment() {
    super(R.layout.fragment_credits);
  }

  /**
   * With no further credit the fragment closes; otherwise the index returns to -1 so a tap is
   * accepted again, and the pack halves play their reverse animations.
   */
  private void cardPackFinished() {
    if (getNextCredit() == null) {
      finish();
    } else {
      m_cardIndex = -1;
      m_imgPackTop.startAnimation(animPackTopReverse);
      m_imgPackBottom.startAnimation(animPackBottomReverse);
    }
  }

  private void finish() {
    if (isAdded()) {
      getFragmentManager().popBackStack();
    }
  }

  private Credit getNextCredit() {
    return application.getDataStore().getCredit(application.getDataStore().getCurrentUserId());
  }

  private void redeemNextCredit() {
    // Puts every slot back to the placeholder and shows its number again, undoing what the
    // previous pack's animations set.
    for (View img : m_cardImgs) {
      ((NetworkImageView)img.findViewById(R.id.image)).setImageResource(R.drawable.card_placeholder);
      img.findViewById(R.id.text_number).setVisibility(View.VISIBLE);
    }

    Credit credit = getNextCredit();
    if (credit != null) {
      m_redeeming = true;
      application.getApiClient().redeemCredit(credit);
    } else {
      finish();
    }
  }

  /**
   * The null check comes first, so the credit counts are read only when showNextCard found an
   * image. Example: with 1 instant prize and 2 cards, indexes 0 to 2 animate; at index 3 no image
   * was chosen, so the pack finishes.
   */
  private void showCurrentCard() {
    if (m_nextImg != null &&
        m_cardIndex < m_redeemedCredit.instantPrizeCount() + m_redeemedCredit.cardCount()) {
      startCardAnim();
    } else {
      cardPackFinished();
    }
  }

  private void showNextCard() {
    // Goes from -1 to 0 on the first call after a redemption, then one step per finished card
    // animation.
    m_cardIndex++;

    if (m_redeemedCredit != null && m_cardIndex >= 0) {
      // Instant prizes take the first indexes and regular cards the rest, so with 2 instant
      // prizes, index 3 reads cards.get(1).
      if (m_cardIndex < m_redeemedCredit.instantPrizeCount()) {
        m_nextImg = m_redeemedCredit.instantPrizeCards.get(m_cardIndex).getInstantPrize().getImageCard();
      } else if (m_cardIndex < m_redeemedCredit.instantPrizeCount() + m_redeemedCredit.cardCount()) {
        m_nextImg = m_redeemedCredit.cards.get(m_cardIndex - m_redeemedCredit.instantPrizeCount()).getImage();
      }
    }
    
    // Index 0 is the first card of a pack, so the opening animations play once per redemption.
    if (m_cardIndex <= 0) {
      m_imgPackTop.startAnimation(animPackTop);
      m_imgPackBottom.startAnimation(animPackBottom);
    }

    showCurrentCard();
  }

  /**
   * Its end listener fills the slot, hides the slot's number and calls showNextCard, which chains
   * the reveal of the following card.
   */
  private void startCardAnim() {
    final View target = m_cardImgs[m_cardIndex];
    final NetworkImageView targetImg = (NetworkImageView) target.findViewById(R.id.image);
    int [] endLoc = new int[2];
    targetImg.getLocationOnScreen(endLoc);
    int [] beginLoc = new int[2];
    m_imgCard.getLocationOnScreen(beginLoc);
    // The offset is the difference of the two on-screen positions; for example, a slot at x 300
    // and the card at x 100 give a move of 200 pixels to the right.
    Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, endLoc[0] - beginLoc[0],
                                            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, endLoc[1] - beginLoc[1]);
    anim.setInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
    anim.setDuration(getResources().getInteger(R.integer.cardpack_fly_animation_duration_ms));
    m_imgCard.setImage(m_nextImg);
    // Scales the floating card to the slot's size; for example, a 100 pixel wide slot and a 200
    // pixel wide card give 0.5.
    m_imgCard.setScaleX((float)targetImg.getWidth() / m_imgCard.getWidth());
    m_imgCard.setScaleY((float)targetImg.getHeight() / m_imgCard.getHeight());
    // The image is kept for the listener and the field is cleared, so showCurrentCard ends the
    // pack when the next step picks no image.
    final Image      cardImg = m_nextImg;
    m_nextImg = null;
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation animation) {
        targetImg.setImage(cardImg);
        target.findViewById(R.id.text_number).setVisibility(View.GONE);
        showNextCard();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationStart(Animation animation) {
      }
    });
    m_imgCard.startAnimation(anim);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    animPackTop = AnimationUtils.loadAnimation(getActivity(), R.anim.cardpack_top);
    animPackBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.cardpack_bottom);
    animPackTopReverse = AnimationUtils.loadAnimation(getActivity(), R.anim.cardpack_top_reverse);
    animPackBottomReverse = AnimationUtils.loadAnimation(getActivity(), R.anim.cardpack_bottom_reverse);
    
    m_cardImgs = new View[]{
            view.findViewById(R.id.card1),
            view.findViewById(R.id.card2),
            view.findViewById(R.id.card3)
    };

    // Labels the slots 1, 2 and 3 in layout order.
    int i = 1;
    for (View img : m_cardImgs) {
      img.findViewById(R.id.text_count).setVisibility(View.GONE);
      ((TextView)img.findViewById(R.id.text_number)).setText(String.valueOf(i++));
    }

    m_imgPackBottom = (ImageView) view.findViewById(R.id.image_credit_pack);
    m_imgPackTop = (ImageView) view.findViewById(R.id.image_credit_pack_top);

    view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (m_cardIndex < 0 && !m_redeeming) {
          redeemNextCredit();
        }
      }
    });

    m_imgCard = (NetworkImageView) view.findViewById(R.id.image_card);
 
    application.getTracker().sendScreenView("/stickers/openflowpack");
  }

  @Override
  public void updateUi(int code, Object... data) {
    // The failure code logs the credit from data[0] and leaves. The success code carries the
    // redeemed credit in data[0] and starts revealing it. A redemption that fails otherwise ends
    // with its request, and a tap may try again.
    if (code == 50450 || code == 50449 || !application.hasPendingWork()) {
      m_redeeming = false;
    }
    if (code == 50450) {
      Log.e(LOG_TAG, "redemption for credit failed, serverId = " + ((Credit)data[0]).getServerId());
      finish();
    } else if (code == 50449) {
      m_redeemedCredit = (Credit)data[0];
      showNextCard();
    }
    super.updateUi(code, data);
  }
}
