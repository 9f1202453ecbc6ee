/*
 * Bundles the arguments of one of six composable screens into a single two-argument function
 * object, so the screen can be recomposed later through that object. Each constructor stores its
 * five values in the slots first to fifth and fixes kind. invoke reads kind, casts the slots back
 * to the types that constructor stored, and calls the matching composable with the incoming
 * Composer. A slot means different things for different kinds, so the constructor and its branch
 * in invoke must be changed together. The second argument of invoke is never read, and the result
 * is always Unit.INSTANCE.
 */
package app.remote.ui;

import app.compat.SharedHelpersKt;
import app.controller2.Modifier2;
import app.core.functions.Function0;
import app.core.functions.Function1;
import app.core.functions.Function2;
import app.core.types.FunctionBase;
import app.core.types.Unit;
import app.feedback.ProductFeedbackSubmissionState;
import app.feedback.ProductFeedbackViewModel;
import app.hosts.HostList;
import app.ui.runtime.Composer;
import app.ui.runtime.ComposerKt;
import app.update.VersionGateState;
import app.util.AppUtils;
import com.obdavan.remote.controller.ControllerViewModel;

import java.util.ArrayList;

public final class ActionInvoker implements Function2 {
   /**
    * Selects the branch in invoke. Each constructor sets its own constant from 0 to 5, and invoke
    * sends every value other than 0 to 4 to the update-prompt branch.
    */
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Object fourth;
   public final FunctionBase fifth;

   /**
    * kind 0: the list goes in fourth and the last String goes in third, which is the reverse of
    * the argument order. Case 0 reads them back the same way.
    */
   public ActionInvoker(String var1, String var2, ArrayList var3, String var4, Function1 var5, int var6) {
      this.kind = 0;
      this.first = var1;
      this.second = var2;
      this.fourth = var3;
      this.third = var4;
      this.fifth = var5;
   }

   /**
    * kind 1: the host list goes in second and the String goes in first. Case 1 swaps them back
    * when it calls RemoteControlPanel.
    */
   public ActionInvoker(HostList var1, String var2, Function0 var3, Function1 var4, ControllerViewModel var5, int var6) {
      this.kind = 1;
      this.second = var1;
      this.first = var2;
      this.third = var3;
      this.fifth = var4;
      this.fourth = var5;
   }

   /**
    * kind 2 stores its arguments in order, from first to fifth.
    */
   public ActionInvoker(final ControllerUiState var1, final ControllerViewModel var2, final RemoteControlLayoutPolicy var3, final Function0 var4, final Function0 var5, int var6) {
      this.kind = 2;
      this.first = var1;
      this.second = var2;
      this.third = var3;
      this.fourth = var4;
      this.fifth = var5;
   }

   /**
    * kind 3: the first Function1 goes in fifth, and case 3 passes fifth as the second argument of
    * ShowSheet.
    */
   public ActionInvoker(final MembershipPaymentSheet var1, final Function1 var2, final Function1 var3, final Function0 var4, final Function1 var5, int var6) {
      this.kind = 3;
      this.first = var1;
      this.fifth = var2;
      this.second = var3;
      this.third = var4;
      this.fourth = var5;
   }

   /**
    * kind 4: the Function1 goes in fifth and the Function2 goes in fourth, which is the reverse of
    * their argument order.
    */
   public ActionInvoker(final ProductFeedbackSubmissionState var1, final ProductFeedbackViewModel var2, final Modifier2 var3, final Function1 var4, final Function2 var5, int var6) {
      this.kind = 4;
      this.first = var1;
      this.second = var2;
      this.third = var3;
      this.fifth = var4;
      this.fourth = var5;
   }

   /**
    * kind 5: the Function1 goes in fifth, the second Function0 goes in third, and the modifier
    * goes in fourth.
    */
   public ActionInvoker(final VersionGateState var1, final Function0 var2, final Function1 var3, final Function0 var4, final Modifier2 var5, int var6) {
      this.kind = 5;
      this.first = var1;
      this.second = var2;
      this.fifth = var3;
      this.third = var4;
      this.fourth = var5;
   }

   /**
    * p1 must be the Composer that is doing the recomposition. Each branch passes it on together
    * with a changed-flags value taken from ComposerKt.updateChangedFlags.
    */
   @Override
   public final Object invoke(Object p1, Object p2) {
      switch (this.kind) {
         case 0:
            SessionScreens.FilterSection(
                    (String)this.first,
                    (String)this.second,
                    (ArrayList)this.fourth,
                    (String)this.third,
                    (Function1)this.fifth,
                    (Composer)p1,
                    ComposerKt.updateChangedFlags(1)
            );
            break;
         case 1:
            RemoteScreenComposables.RemoteControlPanel(
                    (HostList)this.second,
                    (String)this.first,
                    (Function0)this.third,
                    (Function1)this.fifth,
                    (ControllerViewModel)this.fourth,
                    (Composer)p1,
                    ComposerKt.updateChangedFlags(1)
            );
            break;
         case 2:
            // Unlike the other branches, this branch passes 27649 to updateChangedFlags instead of
            // 1.
            RemoteScreenComposables.ConnectionSettingsRow(
                    (ControllerUiState)this.first,
                    (ControllerViewModel)this.second,
                    (RemoteControlLayoutPolicy)this.third,
                    (Function0)this.fourth,
                    (Function0)this.fifth,
                    (Composer)p1,
                    ComposerKt.updateChangedFlags(27649)
            );
            break;
         case 3:
            PaymentSheets.ShowSheet(
                    (MembershipPaymentSheet)this.first,
                    (Function1)this.fifth,
                    (Function1)this.second,
                    (Function0)this.third,
                    (Function1)this.fourth,
                    (Composer)p1,
                    ComposerKt.updateChangedFlags(1)
            );
            break;
         case 4:
            ProductFeedbackSubmissionState v1 = (ProductFeedbackSubmissionState) this.first;
            AppUtils.FeedbackContent(
                    v1,
                    (ProductFeedbackViewModel)this.second,
                    (Modifier2)this.third,
                    (Function1)this.fifth,
                    (Function2)this.fourth,
                    (Composer)p1,
                    ComposerKt.updateChangedFlags(1)
            );
            break;
         // Serves kind 5, and also any kind value the constructors never set.
         default:
            SharedHelpersKt.showUpdatePrompt(
                    (VersionGateState)this.first,
                    (Function0)this.second,
                    (Function1)this.fifth,
                    (Function0)this.third,
                    (Modifier2)this.fourth,
                    (Composer)p1,
                    ComposerKt.updateChangedFlags(1)
            );
      }

      return Unit.INSTANCE;
   }
}
