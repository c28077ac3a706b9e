void f() {
    if (x) {
        g();<caret>}
}
