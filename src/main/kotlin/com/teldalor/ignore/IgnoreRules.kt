package com.teldalor.ignore

/**
 * Gitignore-style rules: `#` comments, `!` negation, a leading or inner `/` anchoring to the
 * root, `**` across folders, `*` and `?` within a name, a trailing `/` for folders only. The last
 * matching rule wins; a path inside an ignored folder is ignored too.
 */
class IgnoreRules(lines: List<String>) {
    private class Rule(val negate: Boolean, val directoryOnly: Boolean, val regex: Regex)

    private val rules: List<Rule> = lines.mapNotNull { raw ->
        var line = raw.trimEnd()
        if (line.isBlank() || line.startsWith("#")) return@mapNotNull null
        val negate = line.startsWith("!")
        if (negate) line = line.substring(1)
        val directoryOnly = line.endsWith("/")
        line = line.trimEnd('/')
        val anchored = line.contains('/')
        line = line.trimStart('/')
        if (line.isEmpty()) return@mapNotNull null
        Rule(negate, directoryOnly, Regex((if (anchored) "" else "(?:.*/)?") + globToRegex(line)))
    }

    val isEmpty: Boolean get() = rules.isEmpty()

    /**
     * Whether the rules match [path] (relative, `/`-separated) itself, not counting its folders.
     */
    fun matches(path: String, isDirectory: Boolean): Boolean {
        var matched = false
        for (rule in rules) {
            if (rule.directoryOnly && !isDirectory) continue
            if (rule.regex.matches(path)) matched = !rule.negate
        }
        return matched
    }

    /**
     * Whether [path] is ignored: matched itself or lying inside a matched folder.
     */
    fun isIgnored(path: String, isDirectory: Boolean): Boolean {
        val parts = path.split('/')
        for (i in 1 until parts.size) {
            if (matches(parts.subList(0, i).joinToString("/"), true)) return true
        }
        return matches(path, isDirectory)
    }

    companion object {
        private fun globToRegex(glob: String): String {
            val out = StringBuilder()
            var i = 0
            while (i < glob.length) {
                val c = glob[i]
                when {
                    glob.startsWith("**/", i) -> { out.append("(?:.*/)?"); i += 3; continue }
                    glob.startsWith("/**", i) && i + 3 == glob.length -> { out.append("/.*"); i += 3; continue }
                    glob.startsWith("**", i) -> { out.append(".*"); i += 2; continue }
                    c == '*' -> out.append("[^/]*")
                    c == '?' -> out.append("[^/]")
                    else -> out.append(Regex.escape(c.toString()))
                }
                i++
            }
            return out.toString()
        }

        /** Whether [name] is an ignore file's name, such as `.gitignore` or `.syncignore`. */
        fun isIgnoreFileName(name: String): Boolean = name.length > "ignore".length + 1 && name.startsWith(".") && name.endsWith("ignore")
    }
}
