std::vector<int<caret>>
