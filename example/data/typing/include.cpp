#include <caret>
