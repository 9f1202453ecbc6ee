/*
 * Holds fixed quick-reply presets as a ten-entry main list, a seven-entry filtered view of it, a
 * separate ten-entry follow-up list, and a map from six main presets to follow-up presets. All
 * four values are built once, in declaration order, when the object is first used. The map finds
 * its keys in the main list by id and its values in the follow-up list by id, so every id in its
 * pair table must exist in both lists.
 */
package remote.session

import com.obdavan.remote.controller.remote.QuickReplyPreset

object QuickReplyPresets {
    /**
     * Each id here is unique, and each text begins with its label and adds one final character.
     */
    val presets: List<QuickReplyPreset> = listOf(
        QuickReplyPreset(
            id = "continue",
            label = "\u7ee7\u7eed",
            text = "\u7ee7\u7eed\u3002"
        ),
        QuickReplyPreset(
            id = "implement",
            label = "\u6309\u8fd9\u4e2a\u65b9\u6848\u5b9e\u73b0",
            text = "\u6309\u8fd9\u4e2a\u65b9\u6848\u5b9e\u73b0\u3002"
        ),
        QuickReplyPreset(
            id = "analyze_first",
            label = "\u5148\u5206\u6790\u539f\u56e0\uff0c\u6682\u65f6\u4e0d\u8981\u6539\u4ee3\u7801",
            text = "\u5148\u5206\u6790\u539f\u56e0\uff0c\u6682\u65f6\u4e0d\u8981\u6539\u4ee3\u7801\u3002"
        ),
        QuickReplyPreset(
            id = "minimal_change",
            label = "\u7ed9\u51fa\u6700\u5c0f\u4fee\u6539\u65b9\u6848",
            text = "\u7ed9\u51fa\u6700\u5c0f\u4fee\u6539\u65b9\u6848\u3002"
        ),
        QuickReplyPreset(
            id = "fix_error",
            label = "\u4fee\u590d\u5f53\u524d\u62a5\u9519",
            text = "\u4fee\u590d\u5f53\u524d\u62a5\u9519\u3002"
        ),
        QuickReplyPreset(
            id = "tests",
            label = "\u8865\u5145\u5fc5\u8981\u7684\u6d4b\u8bd5\u5e76\u8fd0\u884c\u9a8c\u8bc1",
            text = "\u8865\u5145\u5fc5\u8981\u7684\u6d4b\u8bd5\u5e76\u8fd0\u884c\u9a8c\u8bc1\u3002"
        ),
        QuickReplyPreset(
            id = "regression",
            label = "\u68c0\u67e5\u662f\u5426\u5f15\u5165\u4e86\u56de\u5f52\u95ee\u9898",
            text = "\u68c0\u67e5\u662f\u5426\u5f15\u5165\u4e86\u56de\u5f52\u95ee\u9898\u3002"
        ),
        QuickReplyPreset(
            id = "edge_cases",
            label = "\u68c0\u67e5\u8fb9\u754c\u60c5\u51b5\u548c\u5f02\u5e38\u5904\u7406",
            text = "\u68c0\u67e5\u8fb9\u754c\u60c5\u51b5\u548c\u5f02\u5e38\u5904\u7406\u3002"
        ),
        QuickReplyPreset(
            id = "summarize",
            label = "\u603b\u7ed3\u672c\u6b21\u4fee\u6539\u53ca\u9a8c\u8bc1\u7ed3\u679c",
            text = "\u603b\u7ed3\u672c\u6b21\u4fee\u6539\u53ca\u9a8c\u8bc1\u7ed3\u679c\u3002"
        ),
        QuickReplyPreset(
            id = "record_progress",
            label = "\u8bb0\u5f55\u5f53\u524d\u8fdb\u5c55\u548c\u4e0b\u4e00\u6b65",
            text = "\u8bb0\u5f55\u5f53\u524d\u8fdb\u5c55\u548c\u4e0b\u4e00\u6b65\u3002"
        )
    )
    /**
     * Keeps the order of presets while dropping three ids, leaving seven: continue, implement,
     * analyze_first, minimal_change, fix_error, tests and summarize.
     */
    val filteredPresets: List<QuickReplyPreset> =
        presets.filterNot { it.id in setOf("regression", "edge_cases", "record_progress") }
    /**
     * Shares the ids continue, fix_error and summarize with the main list, but fix_error and
     * summarize carry different labels here. compact has no counterpart in the main list.
     */
    val followUpPresets: List<QuickReplyPreset> = listOf(
        QuickReplyPreset(
            id = "continue",
            label = "\u7ee7\u7eed",
            text = "\u7ee7\u7eed\u3002"
        ),
        QuickReplyPreset(
            id = "go_ahead",
            label = "\u53ef\u4ee5\uff0c\u5f00\u59cb\u5427",
            text = "\u53ef\u4ee5\uff0c\u6309\u8fd9\u4e2a\u65b9\u6848\u5f00\u59cb\u5427\u3002"
        ),
        QuickReplyPreset(
            id = "plan_first",
            label = "\u5148\u8bf4\u65b9\u6848",
            text = "\u5148\u522b\u6539\u4ee3\u7801\uff0c\u8bf4\u4e00\u4e0b\u4f60\u7684\u65b9\u6848\u3002"
        ),
        QuickReplyPreset(
            id = "fix_error",
            label = "\u4fee\u590d\u62a5\u9519",
            text = "\u4fee\u590d\u5f53\u524d\u62a5\u9519\u3002"
        ),
        QuickReplyPreset(
            id = "run_tests",
            label = "\u8dd1\u4e00\u4e0b\u6d4b\u8bd5",
            text = "\u8fd0\u884c\u6d4b\u8bd5\uff0c\u4fee\u590d\u5931\u8d25\u7684\u7528\u4f8b\u3002"
        ),
        QuickReplyPreset(
            id = "explain",
            label = "\u89e3\u91ca\u4e00\u4e0b",
            text = "\u89e3\u91ca\u4e00\u4e0b\u4f60\u521a\u624d\u7684\u6539\u52a8\u3002"
        ),
        QuickReplyPreset(
            id = "commit",
            label = "\u63d0\u4ea4\u4ee3\u7801",
            text = "\u63d0\u4ea4\u4ee3\u7801\uff0c\u5199\u6e05\u695a\u63d0\u4ea4\u8bf4\u660e\u3002"
        ),
        QuickReplyPreset(
            id = "revert",
            label = "\u64a4\u56de\u6539\u52a8",
            text = "\u64a4\u56de\u4f60\u521a\u624d\u7684\u6539\u52a8\u3002"
        ),
        QuickReplyPreset(
            id = "summarize",
            label = "\u603b\u7ed3\u8fdb\u5ea6",
            text = "\u603b\u7ed3\u5f53\u524d\u8fdb\u5ea6\u548c\u4e0b\u4e00\u6b65\u3002"
        ),
        QuickReplyPreset(
            id = "compact",
            label = "/compact",
            text = "/compact"
        )
    )

    // Maps each preset to its counterpart in the follow-up set.
    val presetLookup: Map<QuickReplyPreset, QuickReplyPreset> = buildMap {
        // Follow-up ids are unique, so associateBy loses nothing. With a duplicate id, the later
        // entry would win.
        val followUpById = followUpPresets.associateBy { it.id }
        // Only six pairs exist, so minimal_change, regression, edge_cases and record_progress have
        // no entry, and lookups on them give null.
        for ((presetId, followUpId) in listOf(
            "continue" to "continue",
            "implement" to "go_ahead",
            "analyze_first" to "plan_first",
            "fix_error" to "fix_error",
            "tests" to "run_tests",
            "summarize" to "summarize"
        )) {
            // first and getValue both throw NoSuchElementException if an id is missing, which
            // makes the object's initialization fail. This only works because presets and
            // followUpPresets are declared above. Keys are the instances from presets, so lookups
            // rely on QuickReplyPreset's own equality.
            put(presets.first { it.id == presetId }, followUpById.getValue(followUpId))
        }
    }
}
