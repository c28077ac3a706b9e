/*
 * Keyword text for the C++ typing assist: keywords arrive as identifier tokens, so the assist
 * matches token text against these strings and sets.
 */
package com.intellij.resharper.cpp.assist

/**
 * The lexer gives keywords as identifiers; a provider names the identifiers that are keywords of
 * the language.
 */
interface ICppWeakKeywordsProvider {
  /**
   * Identifier text is looked up in this set to tell keywords from names.
   */
  val allKnownKeywords: HashSet<CharSequence>
}

/**
 * Cpp, the only provider, lists the standard C++ keywords, including alternative operator
 * spellings such as and and not_eq.
 */
enum class CppWeakKeywordsProvider(override val allKnownKeywords: HashSet<CharSequence>) : ICppWeakKeywordsProvider {
  Cpp(hashSetOf(
    "alignas", "alignof", "and", "and_eq", "asm", "auto", "bitand", "bitor", "bool", "break", "case", "catch",
    "char", "char8_t", "char16_t", "char32_t", "class", "compl", "concept", "const", "consteval", "constexpr",
    "constinit", "const_cast", "continue", "co_await", "co_return", "co_yield", "decltype", "default", "delete",
    "do", "double", "dynamic_cast", "else", "enum", "explicit", "export", "extern", "false", "float", "for",
    "friend", "goto", "if", "inline", "int", "long", "mutable", "namespace", "new", "noexcept", "not", "not_eq",
    "nullptr", "operator", "or", "or_eq", "private", "protected", "public", "register", "reinterpret_cast",
    "requires", "return", "short", "signed", "sizeof", "static", "static_assert", "static_cast", "struct",
    "switch", "template", "this", "thread_local", "throw", "true", "try", "typedef", "typeid", "typename",
    "union", "unsigned", "using", "virtual", "void", "volatile", "wchar_t", "while", "xor", "xor_eq"))
}

object CppWeakKeywords {
  const val IF = "if"
  const val ELSE = "else"
  const val FOR = "for"
  const val EACH = "each"
  const val SWITCH = "switch"
  const val CONSTEXPR = "constexpr"
  const val NAMESPACE = "namespace"
  const val CASE = "case"
  const val DEFAULT = "default"

  /**
   * Holds __finally, which the Cpp provider's list does not contain.
   */
  val ELSE_DO_TRY_FINALLY_KEYWORDS: HashSet<CharSequence> = hashSetOf("else", "do", "try", "__finally")
  /**
   * if is left out here; it has its own constant IF.
   */
  val IF_LIKE_CONTROL_FLOW_KEYWORDS_WITHOUT_IF: HashSet<CharSequence> = hashSetOf("while", "for", "switch", "catch")
  /**
   * looksLikeClassBodyLBrace walks back from a '{' or base-clause token until it meets one of
   * these.
   */
  val CLASS_KEYWORDS: HashSet<CharSequence> = hashSetOf("class", "struct", "union", "enum")
  /**
   * isAccessSpecifierColon and checkIndentBeforeAccessSpecifier test for these before a ':'.
   */
  val ACCESS_SPECIFIERS: HashSet<CharSequence> = hashSetOf("public", "protected", "private")

  // Keywords that are always followed by template arguments, as in template<...> or static_cast<...>
  val DEFINITELY_WITH_TEMPLATE_ARGUMENTS_KEYWORDS: HashSet<CharSequence> =
    hashSetOf("template", "static_cast", "dynamic_cast", "const_cast", "reinterpret_cast")
}
