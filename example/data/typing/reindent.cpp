<selection>void f() {
int a;
if (a)
return;
switch (a) {
case 1:
break;
}
}</selection>
