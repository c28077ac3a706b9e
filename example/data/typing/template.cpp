template<caret>
