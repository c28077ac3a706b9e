// Stand-in for the IDE's protocol library: ids of the backend's highlighting and folding attributes.
package com.jetbrains.rider.daemon.generated

object ReSharperAttributesIds {
    const val CPP_MULTILINE_COMMENTS_FOLDING = "CPP_MULTILINE_COMMENTS_FOLDING"
    const val CPP_CONDITIONALLY_NONCOMPILED_FOLDING = "CPP_CONDITIONALLY_NONCOMPILED_FOLDING"
}
