void f() {
    int a;<caret>
}
