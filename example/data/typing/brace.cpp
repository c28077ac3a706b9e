void f() {<caret>
