/*
 * Wraps a lexer and records each token it produces in a list that grows on demand, so callers can
 * move to any token index, return to a saved position or find the token covering an offset without
 * relexing. start must run first; every token move then goes through setCurrentToken, which lexes
 * forward only as far as the requested index. Positions are token indexes, and one past the last
 * token gives an empty token with a null type at the end offset.
 */
package com.intellij.resharper.cpp.lexer

import com.intellij.lexer.Lexer
import com.intellij.lexer.LexerPosition
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.psi.tree.IElementType
import kotlin.time.TimeSource

private val LOG: Logger by lazy { Logger.getInstance(CachingLexer::class.java) }

/**
 * Lexer that lazily caches the tokens of the given lexer, so that positions can be restored
 * and tokens revisited without relexing. Each cached token holds its start offset, end offset,
 * token type and the state of the underlying lexer.
 */
class CachingLexer(private var myLexer: Lexer) : Lexer() {
    data class TokenProperties(
        val start: Int,
        val end: Int,
        val tokenType: IElementType?,
        val lexerState: Int
    )

    interface IArrayOfTokens {
        fun calculateTokensCount(): Int
        fun tryGetToken(index: Int): TokenProperties?
        fun findTokenAt(pos: Int): Int
    }

    /**
     * Null until start runs, and requireTokens throws on any access before then.
     */
    private var myTokens: IArrayOfTokens? = null
    /**
     * Can be negative or past the end after advance(delta) or restore; the getters then report a
     * null type and offsets of -1.
     */
    private var myCurrentCachedTokenIndex: Int = 0
    private var myCurrentCachedToken: TokenProperties? = null

    private fun requireTokens(): IArrayOfTokens = myTokens ?: throw IllegalStateException("Not started")

    fun setCurrentToken(tokenNum: Int) {
        myCurrentCachedTokenIndex = tokenNum

        if (tokenNum < 0) {
            myCurrentCachedToken = null
            return
        }

        val tokens = requireTokens()
        val cachedToken = tokens.tryGetToken(tokenNum)
        if (cachedToken != null) {
            myCurrentCachedToken = cachedToken
            return
        }

        // This line is reached only after tryGetToken has lexed everything, so tokenNum is at
        // least the count, and equality means the end position.
        val calculateTokensCount = tokens.calculateTokensCount()
        if (tokenNum <= calculateTokensCount) {
            assert(myCurrentCachedTokenIndex == calculateTokensCount)
            // Example: with three tokens and the last ending at 10, tokenNum 3 gives an empty
            // token 10..10 with state 0, and tokenNum 4 takes the else branch.
            val start = if (myCurrentCachedTokenIndex == 0) 0 else tokens.tryGetToken(myCurrentCachedTokenIndex - 1)!!.end
            myCurrentCachedToken = TokenProperties(start, start, null, 0)
        } else {
            myCurrentCachedToken = null
        }
    }

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        myLexer.start(buffer, startOffset, endOffset, initialState)
        myTokens = LazyArrayOfTokens(myLexer)
        setCurrentToken(0)
    }

    override fun getState(): Int = myCurrentCachedToken?.lexerState ?: 0
    override fun getTokenType(): IElementType? = myCurrentCachedToken?.tokenType
    override fun getTokenStart(): Int = myCurrentCachedToken?.start ?: -1
    override fun getTokenEnd(): Int = myCurrentCachedToken?.end ?: -1

    override fun advance() {
        setCurrentToken(myCurrentCachedTokenIndex + 1)
    }

    override fun getCurrentPosition(): LexerPosition = CachingLexerPosition(myCurrentCachedTokenIndex)
    /**
     * The position's offset is used as a token index, and the cast fails for positions that are
     * not CachingLexerPosition.
     */
    override fun restore(position: LexerPosition) = setCurrentToken((position as CachingLexerPosition).offset)
    override fun getBufferSequence(): CharSequence = myLexer.bufferSequence
    override fun getBufferEnd(): Int = myLexer.bufferEnd

    fun findTokenAt(pos: Int): Boolean {
        setCurrentToken(requireTokens().findTokenAt(pos))
        // Returns false when the offset lies past the last token or outside every cached token,
        // because the index is then negative.
        return tokenType != null
    }

    fun advance(delta: Int) = setCurrentToken(myCurrentCachedTokenIndex + delta)
    val currentRawPosition: Int
        get() = myCurrentCachedTokenIndex
    fun calculateTokensCount(): Int = requireTokens().calculateTokensCount()

    override fun toString(): String = "${tokenType?.toString() ?: "<null>"} @ $tokenStart-$tokenEnd"

    private class LazyArrayOfTokens(private val lexer: Lexer) : IArrayOfTokens {
        private val tokens: MutableList<TokenProperties> = mutableListOf()

        override fun calculateTokensCount(): Int {
            generateAllTokens()
            return tokens.size
        }

        override fun tryGetToken(index: Int): TokenProperties? {
            LOG.logIfSlow({ "tryGetTokenProperties(index=$index)" }) {
                while (index >= tokens.size && hasNextToken()) {
                    appendNextToken()
                }
            }
            return tokens.getOrNull(index)
        }

        override fun findTokenAt(pos: Int): Int {
            // An offset inside the lexed range is found by binary search over tokens ordered by
            // offset; a miss, such as an offset in a gap, yields a negative index.
            return if (tokens.isNotEmpty() && pos < tokens.last().end)
                tokens.binarySearch { if (pos < it.start) 1 else if (pos >= it.end) -1 else 0 }
            else {
                var index = -1
                LOG.logIfSlow({ "findTokenAt(pos=$pos)" }) {
                    // Otherwise the code lexes forward and returns the first new token whose end
                    // passes pos, or -1 when the input runs out.
                    while (hasNextToken()) {
                        appendNextToken()
                        if (pos < tokens.last().end) {
                            index = tokens.size - 1
                            break
                        }
                    }
                }
                index
            }
        }

        private fun generateAllTokens() {
            LOG.logIfSlow({ "generateAllTokens()" }) {
                while (hasNextToken()) {
                    appendNextToken()
                }
            }
        }

        /**
         * The wrapped lexer reports a null type once its input is exhausted.
         */
        private fun hasNextToken(): Boolean = lexer.tokenType != null

        private fun appendNextToken() {
            // The token is recorded before advancing because the wrapped lexer's getters describe
            // only its current token.
            tokens.add(TokenProperties(lexer.tokenStart, lexer.tokenEnd, lexer.tokenType, lexer.state))
            lexer.advance()
        }

        // Runs the block and, in debug mode, logs the time it took when new tokens were produced.
        private inline fun Logger.logIfSlow(lazyMessage: () -> String, block: () -> Unit) {
            if (!isDebugEnabled) {
                block()
                return
            }

            val beforeTokensCount = tokens.size
            val beforeLastEnd = tokens.lastOrNull()?.end ?: 0
            val mark = TimeSource.Monotonic.markNow()
            try {
                block()
            } finally {
                val timeTaken = TimeSource.Monotonic.markNow() - mark
                val afterTokensCount = tokens.size
                // Only calls that produced new tokens are logged, so lookups served from the cache
                // stay silent.
                if (afterTokensCount != beforeTokensCount) {
                    val afterLastEnd = tokens.lastOrNull()?.end ?: 0
                    debug { "${lazyMessage()} took $timeTaken. Tokens count: $beforeTokensCount -> $afterTokensCount. Last offset: $beforeLastEnd -> $afterLastEnd" }
                }
            }
        }
    }
}
