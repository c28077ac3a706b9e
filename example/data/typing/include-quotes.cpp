#include "<caret>"
