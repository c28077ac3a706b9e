struct Point { int x; int y; };

int area(Point p) {
  int result = p.x * p.y;
  return result;
}

int main() {
  Point corner{3, 4};
  int total = area(corner);
  return total;
}
