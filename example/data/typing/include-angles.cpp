#include <<caret>>
