// Stand-in for the host IDE's Go to declaration and Go to type declaration actions: at the caret
// they ask the implicit reference providers for a reference, kept for the host to navigate to.
package com.intellij.codeInsight.navigation.actions

import com.intellij.model.psi.ImplicitReferenceProvider
import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class GotoActionBase : AnAction() {
    var reference: PsiSymbolReference? = null

    override fun actionPerformed(e: AnActionEvent) {
        reference = ImplicitReferenceProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getImplicitReference(e.psiFile ?: return, e.caretOffset) }
    }
}

open class GotoDeclarationAction : GotoActionBase()

open class GotoTypeDeclarationAction : GotoActionBase()
